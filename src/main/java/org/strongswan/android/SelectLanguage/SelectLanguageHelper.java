package org.strongswan.android.SelectLanguage;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

import org.strongswan.android.puresight.PS_PreferenceHandler;

/**
 * Applies the language selected for the app to a context's resources.
 */
public class SelectLanguageHelper
{
    /**
     * A language code such as "en"; unset means the device's language.
     */
    private static final String KEY_SELECTED_LANGUAGE = "selectedLanguage";

    /**
     * Does nothing when no language is stored.
     */
    public static void setContextLang(Context context)
    {
        String language = PS_PreferenceHandler.getInstance(context).getString(KEY_SELECTED_LANGUAGE, "");
        if (language.isEmpty())
            return;

        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(new Locale(language));
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
