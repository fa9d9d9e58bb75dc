/*
 * Steps the post-registration screens of the app one by one, each started from a given
 * PuresightAPI state, and checks the state each screen leaves behind and the screen it opens.
 * Location asks for three permissions and handles refusal, refusal for good and grant;
 * accessibility watches the secure settings; the Xiaomi screen reads a MIUI property and an app
 * op; the almost-done, account-settings and picture-in-picture screens finish in their own ways.
 * The shared PuresightAPI singleton carries the state between the test and the screens, and the
 * starts are read from each screen's queue in the order they were made.
 */
package org.strongswan.android.puresight;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.strongswan.android.puresight.PS_LoginTest.await;
import static org.strongswan.android.puresight.PS_LoginTest.dialogText;

import android.accessibilityservice.AccessibilityService;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.strongswan.android.R;

@RunWith(RobolectricTestRunner.class)
public class AfterRegistrationTest
{
	private final Context mContext = RuntimeEnvironment.getApplication();
	private final PuresightAPI mApi = PuresightAPI.getInstance(mContext);

	private <T extends Activity> ActivityController<T> start(Class<T> screen, int state)
	{
		mApi.changeAppState(state);
		// setup runs create, start, postCreate, resume and visible, so anything a screen does on
		// showing has already happened when start returns.
		return Robolectric.buildActivity(screen).setup();
	}

	private static String nextScreen(Activity activity)
	{
		// Each call takes the oldest start left in the queue, so repeated calls read the starts in
		// the order they were made.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	private static void clickDialogOk()
	{
		ShadowDialog.getLatestDialog().findViewById(R.id.error_dialog_ok).performClick();
		// The OK button's work is posted to the main looper, so idling runs it before the test
		// looks at its result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void locationAsksThenMovesOn()
	{
		ActivityController<LocationActivity> controller = start(LocationActivity.class, 103);
		LocationActivity screen = controller.get();
		assertEquals(mContext.getString(R.string.location_install_activity_exp1_Android11) + "\n" + mContext.getString(R.string.location_install_activity_exp3),
				((TextView) screen.findViewById(R.id.expByVersion)).getText().toString());
		screen.findViewById(R.id.btnEnableLocation).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(mContext.getString(R.string.location_install_activity_title), dialogText(R.id.error_dialog_title));
		clickDialogOk();
		String[] all = {ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION};
		// All three location permissions are asked for in one request, the background one
		// included.
		assertArrayEquals(all, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
		// The queue is emptied so the refusal steps below see only the starts they cause.
		shadowOf(screen).clearNextStartedActivities();

		// refused, may ask again: the explanation
		shadowOf(mContext.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
		// Request code 1 with every result -1, which is PackageManager.PERMISSION_DENIED.
		screen.onRequestPermissionsResult(1, all, new int[] {-1, -1, -1});
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(mContext.getString(R.string.deny_permission_explanation), dialogText(R.id.error_dialog_message));
		clickDialogOk();
		assertEquals(null, shadowOf(screen).getNextStartedActivity());

		// refused for good: the app's settings page
		shadowOf(mContext.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, false);
		screen.onRequestPermissionsResult(1, all, new int[] {-1, -1, -1});
		shadowOf(Looper.getMainLooper()).idle();
		clickDialogOk();
		Intent settings = shadowOf(screen).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:" + mContext.getPackageName(), settings.getDataString());

		// granted
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(all);
		screen.onRequestPermissionsResult(1, all, new int[] {0, 0, 0});
		// A grant moves the state from 103 to 105 and hands over to the launcher.
		assertEquals(105, mApi.getAppState());
		assertEquals(PS_Launcher.class.getName(), nextScreen(screen));
		assertTrue(screen.isFinishing());
		controller.pause().stop().destroy();
	}

	@Test
	public void locationHeldMovesOnOnce() throws Exception
	{
		// With every permission already held, the screen moves on during setup and asks for
		// nothing.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACCESS_BACKGROUND_LOCATION);
		ActivityController<LocationActivity> controller = start(LocationActivity.class, 103);
		LocationActivity screen = controller.get();
		assertEquals(105, mApi.getAppState());
		assertEquals(PS_Launcher.class.getName(), nextScreen(screen));
		// Real time and then looper time pass, so any delayed second hand-over would be queued by
		// now; the null below shows there is none.
		Thread.sleep(1200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, shadowOf(screen).getNextStartedActivity());
		controller.pause().stop().destroy();
	}

	@Test
	public void accessibilityOnMovesOn() throws Exception
	{
		IG_ApproveAccessibility screen = start(IG_ApproveAccessibility.class, 105).get();
		screen.findViewById(R.id.button_ok).performClick();
		assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
		// the settings screen lists the app's service, and the user switches it on
		ComponentName service = null;
		// The app's own accessibility service is looked up as the package manager lists it, to
		// build the setting value the system would write.
		for (ResolveInfo info : mContext.getPackageManager().queryIntentServices(new Intent(AccessibilityService.SERVICE_INTERFACE), 0))
			if (info.serviceInfo.packageName.equals(mContext.getPackageName()))
				service = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
		Settings.Secure.putString(mContext.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
				"com.other/.Reader:" + service.flattenToShortString());
		Settings.Secure.putInt(mContext.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
		// The screen watches the settings in the background, so the test waits for it to finish
		// rather than checking at once.
		await(screen::isFinishing);
		assertEquals(107, mApi.getAppState());
		assertEquals(PS_Launcher.class.getName(), nextScreen(screen));
		// After the launcher the screen starts itself once more, so two starts are queued in that
		// order.
		assertEquals(IG_ApproveAccessibility.class.getName(), nextScreen(screen));
	}

	@Test
	public void accessibilityScreenStopsPollingAndIsNotRemade() throws Exception
	{
		// left (or rotated) before accessibility is on: the destroyed screen's thread no longer acts
		start(IG_ApproveAccessibility.class, 105).pause().stop().destroy();
		// The wait and the later one let a polling thread of the destroyed screen run if it still
		// does; the state staying 105 shows it does not act.
		Thread.sleep(1000);
		Settings.Secure.putString(mContext.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
				mContext.getPackageName() + "/.puresight.IG_AccessibilityService");
		Settings.Secure.putInt(mContext.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1);
		Thread.sleep(1200);
		assertEquals(105, mApi.getAppState());

		// on outside state 105: the screen is brought forward, not made anew (which would repeat this)
		IG_ApproveAccessibility screen = start(IG_ApproveAccessibility.class, 107).get();
		await(screen::isFinishing);
		// FLAG_ACTIVITY_SINGLE_TOP makes the restart reuse the screen on top instead of making a
		// new one.
		assertTrue((shadowOf(screen).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
	}

	@Test
	public void xiaomiBackgroundWindow() throws Exception
	{
		ShadowBuild.setManufacturer("Xiaomi");
		// MIUI 12, read through stubs/getprop, and its permission editor
		Path properties = Paths.get(System.getenv("GETPROP_FILE"));
		Files.write(properties, "ro.miui.ui.version.name=V12\n".getBytes());
		String editor = "com.miui.permcenter.permissions.PermissionsEditorActivity";
		shadowOf(mContext.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.miui.securitycenter", editor));
		AppOpsManager appOps = (AppOpsManager) mContext.getSystemService(Context.APP_OPS_SERVICE);
		// The app op numbered 10021 is set to errored for this app, which is what makes
		// isPermNeeded report true on the line below.
		shadowOf(appOps).setMode(10021, Process.myUid(), mContext.getPackageName(), AppOpsManager.MODE_ERRORED);
		assertTrue(PS_BackgroundWinPerm.isPermNeeded(mContext));
		PS_BackgroundWinPerm screen = start(PS_BackgroundWinPerm.class, 107).get();
		// Back does not leave the screen; it shows the refusal explanation instead.
		screen.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(mContext.getString(R.string.deny_permission_explanation), dialogText(R.id.error_dialog_message));
		try
		{
			screen.findViewById(R.id.button_ok).performClick();
			Intent opened = shadowOf(screen).getNextStartedActivity();
			assertEquals(editor, opened.getComponent().getClassName());
			// The MIUI permission editor is opened for this package through the extra_pkgname
			// extra.
			assertEquals(mContext.getPackageName(), opened.getStringExtra("extra_pkgname"));
			// Switching the same app op to allowed is what lets the screen finish by itself.
			shadowOf(appOps).setMode(10021, Process.myUid(), mContext.getPackageName(), AppOpsManager.MODE_ALLOWED);
			await(screen::isFinishing);
		}
		finally
		{
			// The property file is deleted even on failure, so later tests do not read a Xiaomi
			// MIUI device.
			Files.delete(properties);
		}
		assertEquals(PS_Launcher.class.getName(), nextScreen(screen));
		assertEquals(PS_BackgroundWinPerm.class.getName(), nextScreen(screen));
	}

	@Test
	public void almostDoneOkCompletes()
	{
		PS_AlmostDone screen = start(PS_AlmostDone.class, 107).get();
		screen.findViewById(R.id.button_ok).performClick();
		// Pressing OK records the screen as shown under its key and marks almost-done completed in
		// PuresightAPI.
		assertEquals(1, PS_PreferenceHandler.getInstance(mContext).getInteger(PS_AlmostDone.KEY_ALMOST_DONE_SHOWN, 0));
		assertTrue(mApi.isAlmostDoneCompleted());
		assertEquals(PS_Launcher.class.getName(), nextScreen(screen));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void secondInstallAlmostDoneClosesInstallScreens()
	{
		Activity install = Robolectric.buildActivity(IG_AddProtectionActivity.class).setup().get();
		IG_AlmostDone screen = start(IG_AlmostDone.class, 107).get();
		// The install screen is closed through work posted to the main looper, so the looper is
		// idled before checking.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(install.isFinishing());
		screen.findViewById(R.id.button_ok).performClick();
		assertEquals(1, PS_PreferenceHandler.getInstance(mContext).getInteger(IG_AlmostDone.KEY_ALMOST_DONE_SHOWN, 0));
		assertTrue(mApi.isAlmostDoneCompleted());
		assertEquals(PS_Launcher.class.getName(), nextScreen(screen));
	}

	@Test
	public void accountSettingsLeavesOnceRegistered()
	{
		IG_SetAccountSettingsActivity screen = start(IG_SetAccountSettingsActivity.class, 0).get();
		Spinner questions = screen.findViewById(R.id.spinner_secretQuestion);
		// The question spinner holds four entries, with the first one selected.
		assertEquals(4, questions.getCount());
		assertEquals(mContext.getString(R.string.parent_question1), questions.getSelectedItem().toString());
		assertEquals(PSUtils.getDeviceName(), ((EditText) screen.findViewById(R.id.editText_deviceName)).getHint().toString());
		// Changing the state while the screen is open is enough for it to leave; the looper is
		// idled to deliver that change.
		mApi.changeAppState(2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PS_Launcher.class.getName(), nextScreen(screen));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void pipBlockEntersPipAndCloses()
	{
		IG_BlockPIPActivity screen = Robolectric.buildActivity(IG_BlockPIPActivity.class).setup().get();
		assertTrue(screen.isInPictureInPictureMode());
		// The test reports the mode change itself, since the shadow only records entering
		// picture-in-picture.
		screen.onPictureInPictureModeChanged(true, new Configuration()); // as the system reports it
		// The screen finishes a short time after the change, so 300 ms of looper time is run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(screen.isFinishing());

		IG_BlockPIPActivity second = Robolectric.buildActivity(IG_BlockPIPActivity.class).setup().get();
		// finishCurrent is static and finishes the instance made most recently.
		IG_BlockPIPActivity.finishCurrent();
		assertTrue(second.isFinishing());
	}
}
