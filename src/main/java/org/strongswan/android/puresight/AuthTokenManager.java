package org.strongswan.android.puresight;

import org.strongswan.android.logic.StrongSwanApplication;

/**
 * Keeps the token that CheckAccountPassword returns. It is kept in preferences, so a restarted app
 * still has it. IG_HttpRequest adds it to the requests that need it.
 */
public class AuthTokenManager
{
    private static final String KEY_TOKEN = "authToken";

    private static AuthTokenManager mInstance = null;

    public static synchronized AuthTokenManager getInstance()
    {
        if (mInstance == null)
            mInstance = new AuthTokenManager();
        return mInstance;
    }

    private PS_PreferenceHandler getPreferences()
    {
        return PS_PreferenceHandler.getInstance(StrongSwanApplication.getContext());
    }

    public void saveAuthOTP(String otp)
    {
        getPreferences().putStringToPreference(KEY_TOKEN, otp);
    }

    /**
     * True once a token is kept.
     */
    public boolean canHaveToken()
    {
        return !getToken().isEmpty();
    }

    /**
     * "" when no token is kept.
     */
    public String getToken()
    {
        return getPreferences().getString(KEY_TOKEN, "");
    }
}
