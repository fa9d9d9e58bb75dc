package org.strongswan.android.data;

import java.util.Arrays;

/**
 * Stands in for the strongSwan client's VPN types: only the user/password EAP type the app's profile uses.
 */
public enum VpnType
{
	IKEV2_EAP(VpnTypeFeature.USER_PASS);

	/**
	 * Features of a VPN type
	 */
	public enum VpnTypeFeature
	{
		/** client authentication is based on username/password credentials */
		USER_PASS
	}

	private final VpnTypeFeature[] mFeatures;

	VpnType(VpnTypeFeature... features)
	{
		mFeatures = features;
	}

	/**
	 * Checks whether a feature is supported by this type
	 * @param feature the feature to check
	 * @return true if supported
	 */
	public boolean has(VpnTypeFeature feature)
	{
		return Arrays.asList(mFeatures).contains(feature);
	}
}
