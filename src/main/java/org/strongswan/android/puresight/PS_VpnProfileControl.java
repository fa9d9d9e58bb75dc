/*
 * Declares an empty public class with no fields or methods.
 */
package org.strongswan.android.puresight;

public class PS_VpnProfileControl
{
}
