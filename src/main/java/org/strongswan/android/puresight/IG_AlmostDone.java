/*
 * Shows the almost-done screen, which registers with PuresightAPI as a listener only while
 * resumed. The OK button stores a shown marker in preferences and then opens the launcher; a
 * failed service start or any app state change also opens it. Opening the launcher marks
 * almost-done as completed and finishes this activity.
 */
package org.strongswan.android.puresight;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import org.strongswan.android.R;
import org.strongswan.android.SelectLanguage.SelectLanguageHelper;

public class IG_AlmostDone extends Activity implements PuresightAPIListener {

    public final static String KEY_ALMOST_DONE_SHOWN = "com.puresight.purebrowser.ALMOST_DONE_SHOWN";
	public final static String KEY_ALMOST_DONE_URL_SHOWN = "com.puresight.purebrowser.ALMOST_DONE_URL_SHOWN";
    PS_PreferenceHandler mPreferences = null;
    IG_CustomDialog mCustomizeDialog;
    PuresightAPI mPuresightAPI;

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        SelectLanguageHelper.setContextLang(getBaseContext());

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ig_almost_done);

        mPreferences = PS_PreferenceHandler.getInstance(IG_AlmostDone.this);
        mPuresightAPI = PuresightAPI.getInstance(IG_AlmostDone.this);

        // Sends a broadcast with action "finish_activity" as soon as this screen is created.
        sendBroadcast(new Intent("finish_activity"));

        findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleOkClicked();
            }
        });
    }

    public void onPause() {
        super.onPause();
        // Registered only between onResume and onPause, so service callbacks arriving while paused
        // do not reach this screen.
        mPuresightAPI.removeServiceListener(this);

    }

    public void onResume() {
        super.onResume();
        mPuresightAPI.addServiceListener(this);
    }

    private void handleOkClicked() {
        // The marker is stored before the launcher starts, so it is in preferences even though
        // this activity then finishes.
        mPreferences.putIntToPreference(KEY_ALMOST_DONE_SHOWN, 1);
        startLauncher();
    }

    private void startLauncher() {
        Intent launcherIntent = new Intent(IG_AlmostDone.this, PS_Launcher.class);
        launcherIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(launcherIntent);
        mPuresightAPI.setAlmostDoneCompleted(true);
        IG_AlmostDone.this.finish();
    }

    public void serviceFailedStart() {
        startLauncher();

    }

    /**
     * Any new state value, whatever it is, moves on to the launcher.
     */
    public void appStateChanged(int newState) {
        startLauncher();
    }

    /**
     * Registration expiry and progress callbacks are ignored on this screen.
     */
    public void regExpired() {
    }

    public void regProgress(int done, String message) {
    }
}
