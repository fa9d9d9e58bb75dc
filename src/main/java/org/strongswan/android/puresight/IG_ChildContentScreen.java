/*
 * Screens of a child's content, each tied to a stable int key. fromKey maps a stored key back to
 * its constant and falls back to UNKNOWN, and per-screen switches supply the preset drawable, the
 * dashboard drawer tab index and the fragment tag.
 */
package org.strongswan.android.puresight;

import org.strongswan.android.R;

public enum IG_ChildContentScreen
{
	UNKNOWN ( 0 ),
	LOCATION( 1 ),
	SOCIAL  ( 2 ),
	TIME    ( 3 ),
	WEB     ( 4 ),
	MOBILE  ( 5 ),
	SUMMARY ( 6 ),
	INSTALL_SOCIAL ( 7 );

	private final int key;

	private IG_ChildContentScreen( int key )
	{
		this.key = key;
	}

	public static IG_ChildContentScreen fromKey( int key )
	{
		// Linear scan over all constants: fromKey(3) returns TIME, and any key outside 0 to 7, for
		// example 9, returns UNKNOWN.
		final IG_ChildContentScreen[] values = IG_ChildContentScreen.values();
		for( IG_ChildContentScreen e : values )
		{
			if( e.key() == key )
			{
				return e;
			}
		}
		return UNKNOWN;
	}

	public int key()
	{
		return key;
	}

	private static final String PACKAGE				 = "com.poccadotapps.puresight";
	/**
	 * Each tag is the prefix followed directly by the screen name, with no separator.
	 */
	private static final String LOCATION_TAG=PACKAGE + "LOCATION";
	private static final String SOCIAL_TAG	= PACKAGE + "SOCIAL";
	private static final String TIME_TAG	= PACKAGE + "TIME";
	private static final String WEB_TAG 	= PACKAGE + "WEB";
	private static final String MOBILE_TAG	= PACKAGE + "MOBILE";
	private static final String SUMMARY_TAG	= PACKAGE + "SUMMARY";
		
	/**
	 * SUMMARY reuses the location drawable and INSTALL_SOCIAL the mobile one; UNKNOWN falls
	 * through to the location default.
	 */
	public int presetDrawableId()
	{
		switch( this )
		{
			case LOCATION:
				return  R.drawable.preset_location;
			case SOCIAL:
				return  R.drawable.preset_social;
			case TIME:
				return  R.drawable.preset_time;
			case WEB:				
				return  R.drawable.preset_websites;
			case MOBILE:
				return  R.drawable.preset_mobile;
			case SUMMARY:
				return R.drawable.preset_location;
			case INSTALL_SOCIAL:
				return R.drawable.preset_mobile;
		}
		return R.drawable.preset_location;		
	}
	
	/**
	 * The five main screens map to indices 0 to 4, while SUMMARY, INSTALL_SOCIAL and UNKNOWN all
	 * share index 5.
	 */
	public int tabIndexInDashboardDrawer()
	{
		switch( this )
		{
			case LOCATION:
				return 4;
			case MOBILE:
				return 1;
			case SOCIAL:
				return 0;
			case TIME:
				return 3;
			case WEB:				
				return  2;
		}
		return 5;	
	}
	/**
	 * INSTALL_SOCIAL and SOCIAL share one tag, so a lookup by tag finds the same fragment for
	 * either; UNKNOWN gets null.
	 */
	public String fragmentTag()
	{
		switch( this )
		{
			case LOCATION:
				return LOCATION_TAG;
			case SUMMARY:
				return SUMMARY_TAG;
			case MOBILE:
				return MOBILE_TAG;
			case INSTALL_SOCIAL:
			case SOCIAL:
				return SOCIAL_TAG;
			case TIME:
				return TIME_TAG;
			case WEB:			
				return WEB_TAG;
		}
		return null;
	}	
}
