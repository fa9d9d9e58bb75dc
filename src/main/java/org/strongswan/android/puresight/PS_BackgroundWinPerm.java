/*
 * On Xiaomi devices, explains and opens the MIUI permission screen for opening activities from the
 * background. It then polls XIAOMICheck once per second on a static thread until the permission is
 * reported, and relaunches PS_Launcher. isPermNeeded returns true only on a Xiaomi device where
 * neither the stored preference nor the live check shows the permission. The static mSelf lets the
 * polling thread reach the latest instance.
 */
package org.strongswan.android.puresight;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import org.strongswan.android.R;

public class PS_BackgroundWinPerm extends Activity
{
    /**
     * Set in onCreate to the newest instance and read by the polling thread, which calls
     * startLauncher on it.
     */
    private static volatile PS_BackgroundWinPerm mSelf = null;
    private static String TAG = "PS_BackgroundWinPerm";
    /**
     * Non-null while a poller exists, so only one is ever started at a time. The poller clears it
     * when it finishes.
     */
    private static volatile Thread mDummyWinOpener = null;

    private static void startDummyOpener()
    {
        if(mDummyWinOpener == null)
        {
            mDummyWinOpener = new Thread(() ->
            {
                // The loop's only exit is a successful background-start check.
                while (true)
                {
                    PSUtils.logMessage(TAG, "XIAOMI Check:\n" +
                            "canStartInBackgroundStart:  " + XIAOMICheck.canOpenActivityInBackground() + "\n" +
                            "checkFloatWindowPermission: " + XIAOMICheck.checkFloatWindowPermission());

                    if(XIAOMICheck.canOpenActivityInBackground())
                    {
                        mSelf.startLauncher();
                        mDummyWinOpener = null;
                        return;
                    }
                    else
                    {
                        SystemClock.sleep(1000);
                    }
                }
            });
            // Blocks the caller, which is the button's click handler on the main thread, for 2 s
            // before starting the poller.
            SystemClock.sleep(2000);
            mDummyWinOpener.start();
        }
    }

    /**
     * Example: a non-Xiaomi device returns false without the other checks. A Xiaomi device with
     * the preference already set also returns false.
     */
    public static boolean isPermNeeded(Context context)
    {
        boolean needed = true;
        if(XIAOMICheck.isXiaomi() == false)
        {
            needed = false;
        }
        else if(PS_PreferenceHandler.getInstance(context).isBackgroundWinPermOK())
        {
            needed = false;
        }
        else if(XIAOMICheck.canOpenActivityInBackground())
        {
            needed = false;
        }
        return needed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.background_win_perm_explain);

        ImageView logoImage = (ImageView) findViewById(R.id.imageView_logo);
        Integer headerBgColorInt = ContextCompat.getColor(getApplicationContext(), R.color.headerbgcolor);
        logoImage.setBackgroundColor(headerBgColorInt);
        mSelf = this;

        final Button btnOK = findViewById(R.id.button_ok);
        btnOK.setOnClickListener(view ->
        {
            Intent intent = XIAOMICheck.getMiuiPermissionIntent(getApplicationContext());
            // The click does nothing unless a MIUI permission intent exists and resolves to an
            // activity.
            if(intent != null && intent.resolveActivity(getPackageManager()) != null)
            {
                startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                startDummyOpener();
            }
        });
    }

    /**
     * super is not called, so Back only shows the denial explanation and the activity stays open.
     */
    @Override
    public void onBackPressed()
    {
        IG_DialogCreator.showNotificationDialogOnClick(this, getString(R.string.deny_permission_explanation_title), getString(R.string.deny_permission_explanation), getString(R.string.ok_got_it), btn ->
        {
            //Do Nothing
        });
    }


    /**
     * First brings this activity to the front with CLEAR_TOP. It then starts PS_Launcher with
     * NEW_TASK plus CLEAR_TASK, which clears the target task, without animation. It runs on the
     * polling thread.
     */
    private void startLauncher()
    {
        Intent currentActivityIntent = new Intent(this, PS_BackgroundWinPerm.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(currentActivityIntent);
        Intent launcherActivityIntent = new Intent(this, PS_Launcher.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(launcherActivityIntent);
        finish();
    }
}
