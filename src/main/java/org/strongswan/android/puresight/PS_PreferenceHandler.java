/*
 * Every getter returns the caller's default when the key is absent, and every put opens its own
 * editor for one key. Callers pass any context, and getInstance reduces it to the application
 * context before comparing or storing it.
 */
package org.strongswan.android.puresight;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in one SharedPreferences file. Writes are committed at once, so a
 * value stored just before the process ends is not lost.
 */
public class PS_PreferenceHandler
{
    private static final String PREFERENCES_FILE = "PS_Preferences";
    /**
     * This key is read with getBoolean. A value of another type stored under it would make the
     * read throw ClassCastException instead of returning the default.
     */
    private static final String KEY_BACKGROUND_WIN_PERM_OK = "BackgroundWinPermOK";

    private static PS_PreferenceHandler mInstance = null;

    private final Context mContext;
    private final SharedPreferences mPreferences;

    private PS_PreferenceHandler(Context context)
    {
        mContext = context;
        mPreferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    /**
     * One instance per application.
     */
    public static synchronized PS_PreferenceHandler getInstance(Context context)
    {
        Context appContext = context.getApplicationContext();
        // The instance is rebuilt whenever the application context differs from the one it was
        // made with, so a new Application object never reads through an old one's preferences.
        if ((mInstance == null) || (mInstance.mContext != appContext))
            mInstance = new PS_PreferenceHandler(appContext);
        return mInstance;
    }

    public int getInteger(String key, int defValue)
    {
        return mPreferences.getInt(key, defValue);
    }

    public String getString(String key, String defValue)
    {
        return mPreferences.getString(key, defValue);
    }

    public long getLong(String key, long defValue)
    {
        return mPreferences.getLong(key, defValue);
    }

    public void putIntToPreference(String key, int value)
    {
        // commit writes to disk before it returns, so each put blocks the calling thread for the
        // write.
        mPreferences.edit().putInt(key, value).commit();
    }

    public void putStringToPreference(String key, String value)
    {
        mPreferences.edit().putString(key, value).commit();
    }

    public void putLongToPreference(String key, long value)
    {
        mPreferences.edit().putLong(key, value).commit();
    }

    /**
     * False until the flag is stored.
     */
    public boolean isBackgroundWinPermOK()
    {
        return mPreferences.getBoolean(KEY_BACKGROUND_WIN_PERM_OK, false);
    }
}
