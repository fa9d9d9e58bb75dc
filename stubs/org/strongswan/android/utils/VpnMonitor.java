package org.strongswan.android.utils;

import android.os.Bundle;

import java.util.UUID;

import org.strongswan.android.data.VpnProfile;

/**
 * Stands in for the strongSwan client's VPN service and its monitor: connect() brings the VPN "up"
 * for the profile in the bundle and keeps that bundle; no tunnel is made.
 */
public class VpnMonitor
{
	private static VpnMonitor mInstance;

	/** the bundle of the connected profile, null while the VPN is down */
	private Bundle mProfileInfo;

	public static synchronized VpnMonitor getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new VpnMonitor();
		}
		return mInstance;
	}

	/**
	 * Returns the VPN service, which this stand-in is itself
	 * @return the VPN service
	 */
	public VpnMonitor getService()
	{
		return this;
	}

	/**
	 * Brings the VPN up for the profile in the bundle
	 * @param profileInfo the bundle of the profile ("_uuid", "username", "password", "PROFILE_NAME", ...)
	 * @param fromScratch unused here
	 */
	public void connect(Bundle profileInfo, boolean fromScratch)
	{
		mProfileInfo = profileInfo;
	}

	/**
	 * Returns the connected profile; call it only while the VPN is up
	 * @return the profile
	 */
	public VpnProfile getProfile()
	{
		VpnProfile profile = new VpnProfile();
		profile.setUUID(UUID.fromString(mProfileInfo.getString("_uuid")));
		return profile;
	}

	public boolean isVpnConnected()
	{
		return mProfileInfo != null;
	}
}
