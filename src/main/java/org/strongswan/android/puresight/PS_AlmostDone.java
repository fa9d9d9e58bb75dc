/*
 * Shows the final setup screen. OK stores KEY_ALMOST_DONE_SHOWN as 1 and goes to PS_Launcher. The
 * activity is a PuresightAPI listener only between onResume and onPause, and during that time a
 * service start failure or an app state change also sends it to the launcher. startLauncher marks
 * the almost-done step complete on the API and finishes this activity.
 */
package org.strongswan.android.puresight;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.strongswan.android.R;
import org.strongswan.android.SelectLanguage.SelectLanguageHelper;

public class PS_AlmostDone extends Activity implements PuresightAPIListener
{
    public final static String KEY_ALMOST_DONE_SHOWN = "com.puresight.purebrowser.ALMOST_DONE_SHOWN";
    public final static String KEY_ALMOST_DONE_URL_SHOWN = "com.puresight.purebrowser.ALMOST_DONE_URL_SHOWN";
    private static final String TAG = "PS_AlmostDone";
    private static final int DIALOG_INFO = 1;
    private static final int DIALOG_PROGRESS = 2;
    private static final int DIALOG_ERROR = 3;
    IG_CustomDialog mCustomizeDialog;
    PuresightAPI mPuresightAPI;
    PS_PreferenceHandler mPreferences = null;
    private String mMessage;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        SelectLanguageHelper.setContextLang(getBaseContext());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ps_almost_done);

        ImageView logoImage = (ImageView) findViewById(R.id.imageView_logo);
        Integer headerBgColorInt = ContextCompat.getColor(getApplicationContext(), R.color.headerbgcolor);
        Integer footerBgColorInt = ContextCompat.getColor(getApplicationContext(), R.color.brand_color_1);
        logoImage.setBackgroundColor(headerBgColorInt);

        mPreferences = PS_PreferenceHandler.getInstance(this);
        mPuresightAPI = PuresightAPI.getInstance(this);

        TextView selectDefaultBrowser = (TextView)findViewById(R.id.select_default_browser);
        // The resource marks line breaks with "__PS_NL__", which is replaced with a real newline
        // here and for the footer.
        selectDefaultBrowser.setText(getResources().getString(R.string.select_default_browser).replace("__PS_NL__", "\n"));

        TextView createNewProfileLink = (TextView)findViewById(R.id.create_new_profile_link);
        createNewProfileLink.setMovementMethod(LinkMovementMethod.getInstance());
        // The link gets a movement method so it is clickable, but it starts hidden.
        createNewProfileLink.setVisibility(View.INVISIBLE);

        TextView footer = (TextView)findViewById(R.id.footer);
        footer.setBackgroundColor(footerBgColorInt);
        footer.setText(getResources().getString(R.string.footer_exp).replace("__PS_NL__", "\n"));

        Button ok = (Button) findViewById(R.id.button_ok);
        ok.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                handleOkClicked();
            }
        });

    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Removing the listener here, and re-adding it in onResume, means callbacks that call
        // startLauncher act only while the screen is in the foreground.
        mPuresightAPI.removeServiceListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        mPuresightAPI.addServiceListener(this);
    }

    private void showErrorDialog(String message)
    {
        // Only stores the message in mMessage, and nothing is displayed.
        mMessage = message;
    }

    private void handleOkClicked()
    {
        mPreferences.putIntToPreference(KEY_ALMOST_DONE_SHOWN, 1);
        startLauncher();
    }

    private void startLauncher()
    {
        Intent launcherIntent = new Intent(PS_AlmostDone.this, PS_Launcher.class);
        launcherIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(launcherIntent);
        // The API is marked complete after the launcher intent is sent and before this activity
        // finishes.
        mPuresightAPI.setAlmostDoneCompleted(true);
        finish();
    }


    @Override
    public void serviceFailedStart()
    {
        startLauncher();
    }

    @Override
    public void regProgress(int state, String message)
    {
        showErrorDialog(message);
    }

    @Override
    public void appStateChanged(int state)
    {
        startLauncher();
    }
    /**
     * Expiry is ignored on this screen.
     */
    @Override
    public void regExpired() {}
}
