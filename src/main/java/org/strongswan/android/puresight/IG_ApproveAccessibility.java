/*
 * Asks the user to enable accessibility and sends them to the system accessibility settings from
 * the OK button. On creation a background thread polls every 600 ms; once accessibility is on, app
 * state 105 is changed to 107 and the launcher starts, while any other state just brings this
 * screen forward, and in both cases the activity finishes. A static flag records whether the
 * screen is showing and can be read through isActivityOpen.
 */
package org.strongswan.android.puresight;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.Window;

import androidx.core.content.ContextCompat;

import org.strongswan.android.R;

public class IG_ApproveAccessibility extends Activity {
    private static final int ACCESSIBILITY_PERM = 1;
    private static final String TAG = "PS_ApproveAccessibility";
    /**
     * Static, so it is shared by every instance; it is set on create and resume and cleared on
     * pause or when the flow moves on.
     */
    private static boolean mActivityIsOpen = false;
    /**
     * Volatile because onDestroy writes it on the UI thread while the polling thread reads it.
     */
    private volatile boolean mWaitStats;
    /**
     * Runs as a field initializer, so the activity is passed before onCreate has run.
     */
    private PuresightAPI mPuresightAPI = PuresightAPI.getInstance(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        mActivityIsOpen = true;

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ig_approve_accessibility);
        
        View topImageView = findViewById(R.id.imageView_logo);
        topImageView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.headerbgcolor));

        createAutoContinueThread();
    }

    private void startLauncher() {
        // Bringing this activity forward with CLEAR_TOP removes whatever was opened above it, such
        // as the accessibility settings, before the launcher starts. SINGLE_TOP keeps this instance
        // rather than making a new one.
        Intent intent1 = new Intent(IG_ApproveAccessibility.this, IG_ApproveAccessibility.class);
        intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent1);

        Intent intent = new Intent(IG_ApproveAccessibility.this, PS_Launcher.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        mActivityIsOpen = false;
    }

    /**
     * Has the public single View parameter that an android:onClick attribute in a layout needs.
     */
    public void onClickOK(View view) {
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }


    @Override
    public void onPause() {
        mActivityIsOpen = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        mActivityIsOpen = true;
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Ends the polling loop at its next check; a sleep already under way finishes first.
        mWaitStats = false;
        super.onDestroy();
    }

    static boolean isActivityOpen() {
        return mActivityIsOpen;
    }


    // Polls until accessibility is enabled, then continues the flow
    private void createAutoContinueThread() {
        // Polls every 600 ms on a background thread. Pausing does not stop it; only enabled
        // accessibility, an exception or onDestroy ends the loop.
        mWaitStats = true;
        Thread autoContinueThread = new Thread(() -> {
            try {
                while (mWaitStats) {
                    if (PSUtils.isAccessibilityEnable(getApplicationContext())) {
                        // Only state 105 leads to the state change and the launcher; any other
                        // state just brings this screen back to the front.
                        if (mPuresightAPI.getAppState() == 105) {
                            mActivityIsOpen = false;

                            mPuresightAPI.changeAppState(107);
                            startLauncher();
                        } else {
                            Intent intent = new Intent(IG_ApproveAccessibility.this, IG_ApproveAccessibility.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                        }
                        // Called from the polling thread; clearing the flag next makes this the
                        // last pass of the loop.
                        finish();
                        mWaitStats = false;
                    } else {
                        SystemClock.sleep(600L);
                    }
                }
            } catch (Exception e) {
                // Any exception ends the thread with no retry, so polling stops until the activity
                // is created again.
                PSUtils.logException(TAG, "AUTO-CONTINUE THREAD TERMINATED WITH ERROR", e);
            }
        });

        autoContinueThread.start();
    }
}
