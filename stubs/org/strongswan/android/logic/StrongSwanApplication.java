package org.strongswan.android.logic;

import android.app.Application;
import android.content.Context;

/**
 * Stands in for the strongSwan client's application class: it only keeps the application context.
 */
public class StrongSwanApplication extends Application
{
	private static Context mContext;

	@Override
	public void onCreate()
	{
		super.onCreate();
		StrongSwanApplication.mContext = getApplicationContext();
	}

	/**
	 * Returns the application context
	 * @return the application context
	 */
	public static Context getContext()
	{
		return StrongSwanApplication.mContext;
	}
}
