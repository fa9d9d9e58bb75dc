/*
 * Shows a full-screen blocking page while a persisted flag is on; from it the user can only open a
 * phone dialer. Static fields are shared by the activity and its static helpers: call() stamps a
 * tick that onWindowFocusChanged reads, and the lifecycle methods keep mInstance and
 * mBeingDisplayedToUser current for setBlokingState. Turning the flag off finishes the live page
 * and, if it was visible, opens the home screen. Dialer packages listed in a semicolon-separated
 * string are skipped when call() picks an app.
 */
package org.strongswan.android.puresight;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.strongswan.android.R;
import org.strongswan.android.SelectLanguage.SelectLanguageHelper;
import org.strongswan.android.logic.StrongSwanApplication;

public class BlockingPageMommyTimeActivity extends AppCompatActivity {
    private static final String TAG = "PS_BlockingPageMommyTimeActivity";
    private static final String MOMMY_TIME_PREF_FILE = "MommyTimeSetting";
    private static final String BLOKING_STATE = "BLOKING_STATE";

    /**
     * Elapsed-realtime milliseconds when call() last ran; zero until then.
     */
    private static long mStartCallTick = 0;
    /**
     * Set in onCreate and cleared in onDestroy, so setBlokingState can finish the page from static
     * code.
     */
    private static BlockingPageMommyTimeActivity mInstance = null;
    /**
     * True only between onStart and the next onPause, onStop or onDestroy.
     */
    private static boolean mBeingDisplayedToUser = false;

    private static Set<String> mDisallowedDialers = new HashSet<String>();
    /**
     * Last raw string passed to setDisallowDialers, kept so an identical value is not parsed
     * again.
     */
    private static String mDisallowedDialersIn = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SelectLanguageHelper.setContextLang(this.getBaseContext());

        // Must come before setContentView, because Android rejects window features requested after
        // content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.blocking_page_mommy_time);

        View call = findViewById(R.id.dialer_button);
        call.setOnClickListener((View v) -> call());

        mInstance = this;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        // Bring the blocking page back when focus is lost, unless a dialer was just started
        if(!hasFocus){
            // For example, with call() at 10000 ms, focus lost at 10800 gives 800, which is not
            // over 1500, so the dialer stays in front; focus lost at 12000 relaunches the page if
            // the flag is still on.
            if (SystemClock.elapsedRealtime() - mStartCallTick > 1500 && getBlokingState())
                    startBlockingActivity();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mBeingDisplayedToUser = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        mBeingDisplayedToUser = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared on pause as well as stop, so the page counts as not displayed once it is partly
        // covered.
        mBeingDisplayedToUser = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mInstance = null;
        mBeingDisplayedToUser = false;
    }

    /**
     * Back navigation is ignored while the blocking page is shown
     */
    @Override
    public void onBackPressed() {
        return;
    }

    /**
     * Tries each app that answers a dial intent, skipping this app's own package and disallowed
     * packages, and starts the first that launches. If one fails, for example because it has no
     * launch intent, the error is logged and the next is tried.
     */
    public void call(){
        Intent appIntent = new Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:"));
        // Stamped before any dialer starts, so the focus loss it causes falls inside the 1500 ms
        // grace window.
        mStartCallTick = SystemClock.elapsedRealtime();
        List<ResolveInfo> list = getPackageManager().queryIntentActivities(appIntent,
                android.content.pm.PackageManager.MATCH_DEFAULT_ONLY);

        for(ResolveInfo res : list){
            try{
                if(!res.activityInfo.applicationInfo.packageName.equals(getString(R.string.ps_package_name)) &&
                        isAllowedDialer(res.activityInfo.applicationInfo.packageName)) {
                    startActivity(getPackageManager().getLaunchIntentForPackage(
                            res.activityInfo.applicationInfo.packageName).
                            setAction(Intent.ACTION_DIAL));
                    return;
                }
            }catch(Exception e){
                PSUtils.logException(TAG, "Failed to start a phone dialer: " + res.activityInfo.name, e);
            }
        }
        // Reached when no listed app was started; the system then resolves the plain dial intent
        // itself.
        try {
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:")));
        } catch (Exception e) {
            PSUtils.logException(TAG, "Failed to start a phone dialer", e);
            Toast.makeText(this, "An error occurred", Toast.LENGTH_LONG).show();
        }
    }

    private static SharedPreferences openPreferences() {
        // Uses the application context so the static helpers work without a live activity.
        return StrongSwanApplication.getContext().getSharedPreferences(MOMMY_TIME_PREF_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Tells whether mommy time blocking is enabled
     * @return the state of the mommy time
     */
    public static boolean getBlokingState() {
        return openPreferences().getBoolean(BLOKING_STATE, false);
    }

    /**
     * Sets the state of the mommy time to the passed value, i.e. starts mommy time blocking or stops it
     * @param val status of the mommy time to be set
     */
    public static void setBlokingState(boolean val) {
        PSUtils.logMessage(TAG, "MOMMY-TIME BLOCKING ACTIVITY " + (val ? "START" : "STOP") + "ING !!!");

        SharedPreferences.Editor editor = openPreferences().edit();
        if (val) {
            editor.putBoolean(BLOKING_STATE, true);
        } else editor.remove(BLOKING_STATE);
        // commit writes synchronously, so a getBlokingState call right after sees the new value.
        editor.commit();

        if (!val) {
            if (mInstance != null) mInstance.finish();
            if (mBeingDisplayedToUser) {
                StrongSwanApplication.getContext().startActivity(new Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_HOME)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

                mBeingDisplayedToUser = false;
            }
        }
    }

    /**
     * Start the blocking activity
     */
    public static void startBlockingActivity() {
        Context c = StrongSwanApplication.getContext();
        // NEW_TASK is needed when starting from the application context; with CLEAR_TASK, any
        // existing task is cleared before the page starts.
        c.startActivity(new Intent(c, BlockingPageMommyTimeActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /**
     * Sets the list of dialers that may not be started from the blocking page.
     * @param disableDialers - list of all the disallowed dialers, separated with ';'
     */
    public static void setDisallowDialers(String disableDialers) {
        // Two nulls count as unchanged, so nothing is reset.
        if (disableDialers == null && mDisallowedDialersIn == null) return;
        if (disableDialers != null && mDisallowedDialersIn != null &&
                disableDialers.equals(mDisallowedDialersIn)) return;

        // Locked because isAllowedDialer reads the same set.
        synchronized (mDisallowedDialers) {
            mDisallowedDialers.clear();

            if (disableDialers != null && !disableDialers.isEmpty()) {
                // For example, "a;b" gives {a, b}; a null or empty string leaves the set empty.
                for (String dial : disableDialers.split(";")) {
                    mDisallowedDialers.add(dial);
                }
            }
            mDisallowedDialersIn = disableDialers;
        }
    }

    /**
     * Checks whether the dialer package name is absent from the disallowed dialers
     * @param packageName - package name to check
     * @return true if the package is allowed, and false if it is disallowed
     */
    public static boolean isAllowedDialer(String packageName) {
        synchronized (mDisallowedDialers) {
            return !mDisallowedDialers.contains(packageName);
        }
    }
}
