/*
 * Builds a new IKEv2 EAP profile on each call. Its name and gateway are the fixed host, and its
 * username is the account login that registration stored.
 */
package org.strongswan.android.utils;

import android.content.Context;

import java.util.UUID;

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnType;
import org.strongswan.android.logic.StrongSwanApplication;
import org.strongswan.android.puresight.Constants;
import org.strongswan.android.puresight.PS_PreferenceHandler;
import org.strongswan.android.puresight.PuresightAPI;

/**
 * Makes the app's own VPN profile. Its UUID is kept in preferences, so every call gives the same profile.
 */
public class VpnProfileHelper
{
	private static final String PROFILE_UUID = "VpnProfileUUID";

	public static VpnProfile getProfile()
	{
		Context context = StrongSwanApplication.getContext();
		PS_PreferenceHandler preferences = PS_PreferenceHandler.getInstance(context);
		// A null default, rather than "", tells a missing UUID apart from a stored one. Only the
		// first call after install creates and stores one.
		String uuid = preferences.getString(PROFILE_UUID, null);
		if (uuid == null)
		{
			uuid = UUID.randomUUID().toString();
			preferences.putStringToPreference(PROFILE_UUID, uuid);
		}

		VpnProfile profile = new VpnProfile();
		// The stored value is always written from UUID.randomUUID here, so fromString can parse it
		// back.
		profile.setUUID(UUID.fromString(uuid));
		profile.setName(Constants.PURESIGHT_HOST);
		profile.setGateway(Constants.PURESIGHT_HOST);
		// GetConfigData gives "" until registration stores the login, so before that the username
		// is empty.
		profile.setUsername(PuresightAPI.getInstance(context).GetConfigData("account", "accountLogin"));
		profile.setPassword(Constants.PURESIGHT_PROFILE_USER_PASSWORD);
		profile.setVpnType(VpnType.IKEV2_EAP);
		return profile;
	}
}
