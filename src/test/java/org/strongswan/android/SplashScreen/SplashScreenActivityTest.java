/*
 * Drives the splash activity under Robolectric from a chosen app state and checks where it leads:
 * in state 100 it shows a disclosure dialog whose agree button opens PS_Launcher and whose back
 * key finishes the splash, and the launcher also opens with no dialog when HTTPS requests fail;
 * other states open the launcher at once. Each test sets the shared PuresightAPI state through
 * start(), and reads the started activity queue of the shared Application.
 */
package org.strongswan.android.SplashScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.strongswan.android.puresight.PS_LoginTest.await;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.strongswan.android.R;
import org.strongswan.android.puresight.PS_Launcher;
import org.strongswan.android.puresight.PuresightAPI;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest
{
	private final Application mApp = RuntimeEnvironment.getApplication();
	private SplashScreenActivity mSplash;

	private void start(int state)
	{
		// The state is set before the activity is built, so the splash already sees it while it is
		// being created.
		PuresightAPI.getInstance(mApp).changeAppState(state);
		ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).create();
		// a splash that finished in onCreate is not resumed
		mSplash = (state == 100 ? splash.start().postCreate(null).resume().visible() : splash).get();
	}

	private Dialog showDisclosure() throws InterruptedException
	{
		start(100);
		// The dialog does not show during the lifecycle calls themselves, so the helper waits for
		// it before returning it.
		await(() -> ShadowDialog.getLatestDialog() != null);
		return ShadowDialog.getLatestDialog();
	}

	private void assertLauncherOpened()
	{
		// getNextStartedActivity removes the intent it returns, so each test can read the launcher
		// start only once.
		assertEquals(PS_Launcher.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
		assertTrue(mSplash.isFinishing());
	}

	@Test
	public void disclosureShowsAndAgreeOpensTheLauncher() throws Exception
	{
		Dialog dialog = showDisclosure();
		assertTrue(((TextView) dialog.findViewById(R.id.dialog_body)).getText().toString().startsWith("Before you start"));
		assertEquals("I agree", ((TextView) dialog.findViewById(R.id.button_agree)).getText().toString());
		dialog.findViewById(R.id.button_agree).performClick();
		assertLauncherOpened();
	}

	@Test
	public void backOnTheDisclosureFinishes() throws Exception
	{
		showDisclosure().onBackPressed();
		// Cancelling a dialog delivers its listeners through a message on the main looper, so the
		// looper is idled before the splash is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mSplash.isFinishing());
		// Null here means back finishes the splash without starting anything.
		assertNull(shadowOf(mApp).getNextStartedActivity());
	}

	@Test
	public void noReplyOpensTheLauncherWithoutDialog() throws Exception
	{
		SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
		SSLContext trustingNoServer = SSLContext.getInstance("TLS");
		// An empty trust manager array leaves this context unable to verify any server, so every
		// HTTPS request made through the default factory fails as if no reply came.
		trustingNoServer.init(null, new TrustManager[0], null);
		HttpsURLConnection.setDefaultSSLSocketFactory(trustingNoServer.getSocketFactory());
		try
		{
			start(100);
			// peek leaves the intent queued, so assertLauncherOpened can still take it below.
			await(() -> shadowOf(mApp).peekNextStartedActivity() != null);
		}
		finally
		{
			// The previous default factory is restored even if the wait fails, so later tests in
			// the same JVM can connect again.
			HttpsURLConnection.setDefaultSSLSocketFactory(factory);
		}
		assertNull(ShadowDialog.getLatestDialog());
		assertLauncherOpened();
	}

	@Test
	public void otherStateOpensTheLauncherAtOnce()
	{
		// A state other than 100 makes start() skip resume, and the launcher start is already
		// queued when create returns, so nothing is awaited.
		start(0);
		assertLauncherOpened();
	}
}
