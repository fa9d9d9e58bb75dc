/*
 * Callbacks for registration progress and expiry, app state changes and a failed service start.
 */
package org.strongswan.android.puresight;

public interface PuresightAPIListener
{
	void regProgress( int regStep, String description);

	void regExpired();
	
	void appStateChanged( int stateCode );
	
	void serviceFailedStart();
}
