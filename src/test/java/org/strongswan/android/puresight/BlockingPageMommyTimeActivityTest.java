/*
 * Checks two things about the blocking page: its dialer button opens a dialer that is neither this
 * app nor on the disallowed list, and the page stays up when back is pressed and starts itself
 * again on losing window focus. The package manager is taught three dialer apps so that only one
 * of them qualifies.
 */
package org.strongswan.android.puresight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.strongswan.android.R;

@RunWith(RobolectricTestRunner.class)
public class BlockingPageMommyTimeActivityTest
{
	@Test
	public void dialerButtonSkipsThisAppAndDisallowedDialers()
	{
		Application app = RuntimeEnvironment.getApplication();
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		// Each package is registered both as a handler of a dial intent and as a launchable app,
		// so only the disallowed list and the own-package check set the three apart.
		for (String pkg : new String[] {app.getPackageName(), "com.bad.dialer", "com.good.dialer"})
		{
			ResolveInfo info = new ResolveInfo();
			info.activityInfo = new ActivityInfo();
			info.activityInfo.packageName = pkg;
			info.activityInfo.name = pkg + ".Dialer";
			info.activityInfo.applicationInfo = new ApplicationInfo();
			info.activityInfo.applicationInfo.packageName = pkg;
			pm.addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL).setData(Uri.parse("tel:")), info);
			pm.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), info);
		}
		// The static disallow list names one dialer, which leaves the third package as the only
		// one the page may open.
		BlockingPageMommyTimeActivity.setDisallowDialers("com.bad.dialer");

		BlockingPageMommyTimeActivity page = Robolectric.buildActivity(BlockingPageMommyTimeActivity.class).setup().get();
		page.findViewById(R.id.dialer_button).performClick();
		Intent dialer = shadowOf(app).getNextStartedActivity();
		assertEquals("com.good.dialer", dialer.getComponent().getPackageName());
		assertEquals(Intent.ACTION_DIAL, dialer.getAction());
	}

	@Test
	public void pageStaysUpOnBackAndComesBackOnFocusLoss()
	{
		BlockingPageMommyTimeActivity.setBlokingState(true);
		BlockingPageMommyTimeActivity page = Robolectric.buildActivity(BlockingPageMommyTimeActivity.class).setup().get();
		// Back is swallowed, so the page does not finish.
		page.onBackPressed();
		assertFalse(page.isFinishing());

		// Two seconds of looper time pass before the focus loss, which must then restart the page.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		page.onWindowFocusChanged(false);
		Intent again = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(BlockingPageMommyTimeActivity.class.getName(), again.getComponent().getClassName());
		// in a task of its own, cleared of the screens it would stack on
		int ownTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
		assertEquals(ownTask, again.getFlags() & ownTask);
	}
}
