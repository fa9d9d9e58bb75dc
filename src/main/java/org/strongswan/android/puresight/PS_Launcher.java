package org.strongswan.android.puresight;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The hub that every screen returns to. It has no layout: it opens the screen the app state calls
 * for and finishes. It also registers the crash handler with its own intent, so a restart after a
 * crash shows the handler's message.
 */
public class PS_Launcher extends Activity
{
    /**
     * Set to 1 once ShowSpecialSettings was opened, so it opens only once.
     */
    private static final String KEY_SPECIAL_SETTINGS_SHOWN = "SpecialSettingsShown";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        PSExceptionHandler.registerUncaughtExceptionHandler(this, getIntent());

        PuresightAPI puresightAPI = PuresightAPI.getInstance(this);
        // Reaching the launcher in state 100 means the disclosure was accepted (or could not be
        // fetched).
        if (puresightAPI.getAppState() == 100)
            puresightAPI.changeAppState(0);

        Class<?> nextScreen = getNextScreen(puresightAPI);
        if (nextScreen != null)
            startActivity(new Intent(this, nextScreen));
        finish();
    }

    /**
     * Null when the install is complete and nothing is left to show.
     */
    private Class<?> getNextScreen(PuresightAPI puresightAPI)
    {
        final boolean secondInstall = (Constants.s_installationType == Constants.IG_INSTALL_INTERFACE_TYPE_SECOND_INSTALL);

        switch (puresightAPI.getAppState())
        {
            case 0:
                return secondInstall ? IG_VerifayAccountActivity.class : PS_Login.class;
            case 2:
            case 102:
                return VpnControllActivity.class;
            case 103:
                return LocationActivity.class;
            case 105:
                return IG_ApproveAccessibility.class;
        }

        if (PS_BackgroundWinPerm.isPermNeeded(this))
            return PS_BackgroundWinPerm.class;

        if (!puresightAPI.isAlmostDoneCompleted())
            return secondInstall ? IG_AlmostDone.class : PS_AlmostDone.class;

        PS_PreferenceHandler preferences = PS_PreferenceHandler.getInstance(this);
        if (preferences.getInteger(KEY_SPECIAL_SETTINGS_SHOWN, 0) == 0)
        {
            preferences.putIntToPreference(KEY_SPECIAL_SETTINGS_SHOWN, 1);
            return ShowSpecialSettings.class;
        }
        return null;
    }
}
