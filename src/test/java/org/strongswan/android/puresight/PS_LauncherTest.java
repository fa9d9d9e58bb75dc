/*
 * Robolectric tests that check which screen the launcher activity opens for each stored app state
 * and install type, that a restart flagged as a crash shows a toast, and that restartTheService
 * schedules an alarm back to the launcher. Each launch sets the state through the shared
 * PuresightAPI instance, builds the launcher, drains the main looper and reads the next started
 * activity. One test changes the static install type in Constants, so restore puts it back after
 * every test.
 */
package org.strongswan.android.puresight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.os.Process;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PS_LauncherTest
{
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final PuresightAPI mApi = PuresightAPI.getInstance(mContext);

    // StubServerListener drops the crash handler that the launcher installs after each test.
    @After
    public void restore()
    {
        // secondInstallTypeOpensItsOwnScreens sets this static field; without the reset, the next
        // test in the same process would get the second-install screens.
        Constants.s_installationType = Constants.IG_INSTALL_INTERFACE_TYPE_SUPPORT_FIRST_INSTALL;
    }

    /** Starts the launcher in the given state and returns the screen it opened, or null. */
    private Class<?> launch(int state, Intent intent) throws Exception
    {
        mApi.changeAppState(state);
        Activity launcher = Robolectric.buildActivity(PS_Launcher.class, intent).create().get();
        // Idling the main looper lets work the launcher posted during create run before its
        // finishing flag and next activity are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(launcher.isFinishing());
        Intent next = shadowOf(launcher).getNextStartedActivity();
        // Null means the launcher finished without starting anything; otherwise the component's
        // class name is loaded so callers can compare Class objects.
        return next == null ? null : Class.forName(next.getComponent().getClassName());
    }

    private Class<?> launch(int state) throws Exception
    {
        return launch(state, new Intent(mContext, PS_Launcher.class));
    }

    @Test
    public void opensTheScreenOfEachState() throws Exception
    {
        assertEquals(PS_Login.class, launch(100));
        // State 100 is not kept: after the login screen opens, the stored state reads back as 0.
        assertEquals(0, mApi.getAppState());
        assertEquals(PS_Login.class, launch(0));
        assertEquals(VpnControllActivity.class, launch(2));
        assertEquals(VpnControllActivity.class, launch(102));
        assertEquals(LocationActivity.class, launch(103));
        assertEquals(IG_ApproveAccessibility.class, launch(105));
        String manufacturer = Build.MANUFACTURER;
        ShadowBuild.setManufacturer("Xiaomi");
        // With the manufacturer set and this app op mode errored, state 107 opens the
        // background-window permission screen; the manufacturer is restored right after so the
        // next 107 launch takes another path.
        shadowOf((AppOpsManager) mContext.getSystemService(Context.APP_OPS_SERVICE)).setMode(10021, Process.myUid(), mContext.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertEquals(PS_BackgroundWinPerm.class, launch(107));
        ShadowBuild.setManufacturer(manufacturer);
        assertEquals(PS_AlmostDone.class, launch(107));
        mApi.setAlmostDoneCompleted(true);
        assertEquals(ShowSpecialSettings.class, launch(107));
        // State 107 gives a different screen on each of these launches and finally none, so these
        // assertions must keep this order.
        assertNull(launch(107));
    }

    @Test
    public void secondInstallTypeOpensItsOwnScreens() throws Exception
    {
        Constants.s_installationType = Constants.IG_INSTALL_INTERFACE_TYPE_SECOND_INSTALL;
        assertEquals(IG_VerifayAccountActivity.class, launch(0));
        assertEquals(IG_AlmostDone.class, launch(107));
    }

    @Test
    public void restartAfterCrashShowsTheToast() throws Exception
    {
        launch(2, new Intent(mContext, PS_Launcher.class).putExtra(Constants.UNCAUGHT_EXCEPTION, true));
        assertEquals("Sorry, internal error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restartTheServiceLeavesAnAlarmThatStartsTheLauncher()
    {
        PS_SchedulerEventReceiver.restartTheService();
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // The alarm's PendingIntent is unwrapped through its shadow to the Intent it was built
        // with.
        Intent intent = shadowOf(shadowOf(alarmManager).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(PS_Launcher.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra(Constants.UNCAUGHT_EXCEPTION, false));
    }
}
