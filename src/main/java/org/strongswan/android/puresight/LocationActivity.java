/*
 * Walks the user through granting location permissions before handing off to PS_Launcher. Fine and
 * coarse location are required on every version, and background location is also required on
 * Android 10 and later. The Enable button calls requestPermissions. onRequestPermissionsResult
 * then either continues or shows an error dialog, which can lead to the app-details settings
 * screen. A polling thread continues automatically once hasPermission turns true, which covers
 * grants made outside the activity, such as in settings. A static flag, read through isSessionOn,
 * reports whether this permission flow is in the foreground.
 */
package org.strongswan.android.puresight;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.strongswan.android.R;
import org.strongswan.android.SelectLanguage.SelectLanguageHelper;

public class LocationActivity extends Activity
{
    /**
     * One request code is used by all three request calls, and onRequestPermissionsResult never
     * checks it.
     */
    private static final int REQUEST_BACKGROUND_LOCATION_PERMISSION = 1;
    /**
     * Set only after a system request is launched directly on Android 10 and lower, not on the
     * dialog path used above Android 10. While set, onWindowFocusChanged keeps the session flag
     * true. It is cleared when every permission passes or when the rationale error dialog is
     * dismissed.
     */
    private boolean mAskingForPermissions = false;
    /**
     * Static, so isSessionOn can read it without an instance. It turns true in onResume and false
     * in onStop or startNextAction, and focus changes adjust it in between.
     */
    private static boolean mPermissionsSessionOn = false;
    private PuresightAPI mPuresightAPI;
    /**
     * Volatile because the polling thread reads it as its loop condition, and both that thread and
     * the main thread write it. Setting it to null stops the loop.
     */
    private volatile Thread mAutoContinueThread = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        SelectLanguageHelper.setContextLang(getBaseContext());
        setContentView(R.layout.layout_location);
        init();
        setListeners();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        mPermissionsSessionOn = true;
        // Continues at once if the permissions were granted while the activity was away. On
        // Android 11 and later a poller also starts, but because finish() has just run,
        // isFinishing keeps it from acting, and onDestroy ends its loop.
        if (hasPermission())
        {
            startNextAction();
            startAutoContinueThread(false);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        mPermissionsSessionOn = false;
    }

    @Override
    protected void onDestroy()
    {
        // Nulling the field ends the polling loop at its next check, at most about 500 ms later.
        mAutoContinueThread = null;
        super.onDestroy();
    }

    /**
     * Starts at most one poller. force lets the settings path start it on any version; otherwise
     * it starts only above Android 10. Every 500 ms the loop calls startNextAction once
     * permissions are granted, running on this worker thread rather than the main thread, and then
     * clears the field to stop.
     */
    private void startAutoContinueThread(boolean force)
    {
        if (force || (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q))
        {
            if (mAutoContinueThread == null)
            {
                mAutoContinueThread = new Thread(() ->
                {
                    while (mAutoContinueThread != null)
                    {
                        SystemClock.sleep(500);
                        // The isFinishing check keeps a second startNextAction from running after
                        // the activity has already moved on.
                        if (!isFinishing() && hasPermission())
                        {
                            startNextAction();
                            mAutoContinueThread = null;
                        }
                    }
                });
                mAutoContinueThread.start();
            }
        }
    }

    private void init()
    {
        mPuresightAPI = PuresightAPI.getInstance(this);

        // The explanation text depends on the Android version
        StringBuilder boldText = new StringBuilder();
        // Above Android 10 the text is the Android 11 exp1 string plus exp3, and on exactly
        // Android 10 it is exp2_Android10 plus exp3, each pair joined by a newline. Below Android
        // 10 it is exp2 alone.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
        {
            boldText.append(getResources().getString(R.string.location_install_activity_exp1_Android11))
                    .append("\n")
                    .append(getResources().getString(R.string.location_install_activity_exp3));
        }
        else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q)
        {
            boldText.append(getResources().getString(R.string.location_install_activity_exp2_Android10))
                    .append("\n")
                    .append(getResources().getString(R.string.location_install_activity_exp3));
        }
        else
        {
            boldText.append(getResources().getString(R.string.location_install_activity_exp2));
        }
        TextView tvVersionExp = findViewById(R.id.expByVersion);
        tvVersionExp.setText(boldText.toString());
    }

    private void requestPermissions()
    {
        // Above Android 10 the request is deferred until the explanation dialog's button is
        // pressed, and mAskingForPermissions stays false on that path. Android 10 requests
        // background location together with fine and coarse. Earlier versions request only fine
        // and coarse.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
        {
            showLocationExplainDialog();
        }
        else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q)
        {
            ActivityCompat.requestPermissions(LocationActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, REQUEST_BACKGROUND_LOCATION_PERMISSION);
            mAskingForPermissions = true;
        }
        else
        {
            ActivityCompat.requestPermissions(LocationActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_BACKGROUND_LOCATION_PERMISSION);
            mAskingForPermissions = true;
        }
    }

    private void showLocationExplainDialog()
    {
        IG_DialogCreator.showNotificationDialogOnClick(this, getString(R.string.location_install_activity_title), getString(R.string.location_install_activity_exp1_Android11), getString(R.string.ok_got_it), btn ->
                ActivityCompat.requestPermissions(LocationActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION}, REQUEST_BACKGROUND_LOCATION_PERMISSION));
    }

    /**
     * With directToSettings, the button opens this app's details screen in system settings and
     * forces the poller, so a grant made there continues the flow. Otherwise it clears
     * mAskingForPermissions, letting focus changes drive the session flag again.
     */
    private void showErrorDialog(boolean directToSettings)
    {
        IG_DialogCreator.showNotificationDialogOnClick(this, getString(R.string.deny_permission_explanation_title), getString(R.string.deny_permission_explanation), getString(R.string.ok_got_it), btn ->
        {
            if (directToSettings)
            {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.parse("package:" + getPackageName());
                intent.setData(uri);
                startActivity(intent);
                startAutoContinueThread(true);
            }
            else
            {
                mAskingForPermissions = false;
            }
        });
    }

    private void setListeners()
    {
        Button btnEnable = findViewById(R.id.btnEnableLocation);
        btnEnable.setOnClickListener(btn -> requestPermissions());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // The first permission that fails decides the outcome. If a rationale can be shown, the
        // user can still be asked again, so the plain error dialog appears. If it is still not
        // granted without a rationale, the denial is treated as permanent and the dialog leads to
        // settings. For example, granted fine and coarse with background denied once gives
        // showErrorDialog(false). An empty array skips the loop and continues.
        for(String permission : permissions)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
            {
                showErrorDialog(false);
                return;
            }
            else if(ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
            {
                PSUtils.logMessage("PS_LocationActivity", "onRequestPermissionsResult() User Has Denied Permission with Don't Ask Again");

                showErrorDialog(true);
                return;
            }
        }
        mAskingForPermissions = false;
        startNextAction();
    }

    /**
     * Prepares the accessibility step and then opens PS_Launcher. CLEAR_TOP drops any activities
     * above an existing PS_Launcher instance. The flag is cleared so isSessionOn turns false even
     * before onStop.
     */
    private void startNextAction()
    {
        mPuresightAPI.prepareAccessibilityAction();
        Intent intent = new Intent(this, PS_Launcher.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        mPermissionsSessionOn = false;
    }

    /**
     * Example: on Android 9 with fine and coarse granted, this returns true without checking
     * background location. On Android 10 or later, the same state returns false until background
     * location is also granted.
     */
    private boolean hasPermission()
    {
        if (ContextCompat.checkSelfPermission(getApplicationContext(),Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        && ContextCompat.checkSelfPermission(getApplicationContext(),Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            {
                return true;
            }
            else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // While a system request is outstanding its dialog takes focus, so the flag is forced true
        // and that focus loss does not end the session.
        mPermissionsSessionOn = hasFocus;
        if (mAskingForPermissions)
        {
            mPermissionsSessionOn = true;
        }
    }

    public static boolean isSessionOn()
    {
        return mPermissionsSessionOn;
    }
}
