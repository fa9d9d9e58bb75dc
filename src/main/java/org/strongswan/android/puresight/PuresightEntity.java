/*
 * Package-private holder for an id, a name and a protected-profile flag.
 */
package org.strongswan.android.puresight;

public class PuresightEntity
{
	int mID;
	String mName;
	boolean mIsProtectedProfile;
}
