package org.strongswan.android.data;

import java.util.UUID;

/**
 * Stands in for the strongSwan client's VPN profile: only the fields the app sets and reads.
 */
public class VpnProfile
{
	private String mName, mGateway, mUsername, mPassword;
	private VpnType mVpnType;
	private UUID mUUID;

	public UUID getUUID()
	{
		return mUUID;
	}

	public void setUUID(UUID uuid)
	{
		this.mUUID = uuid;
	}

	public String getName()
	{
		return mName;
	}

	public void setName(String name)
	{
		this.mName = name;
	}

	public void setGateway(String gateway)
	{
		this.mGateway = gateway;
	}

	public String getUsername()
	{
		return mUsername;
	}

	public void setUsername(String username)
	{
		this.mUsername = username;
	}

	public String getPassword()
	{
		return mPassword;
	}

	public void setPassword(String password)
	{
		this.mPassword = password;
	}

	public VpnType getVpnType()
	{
		return mVpnType;
	}

	public void setVpnType(VpnType type)
	{
		this.mVpnType = type;
	}
}
