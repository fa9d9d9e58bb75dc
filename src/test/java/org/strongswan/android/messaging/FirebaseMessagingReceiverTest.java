/*
 * Feeds data messages and a new push token to the Firebase messaging service and checks what each
 * one changes. Messages 123 and 122 set and clear the static blocking flag of
 * BlockingPageMommyTimeActivity, and start and finish that page; 121 zeroes two preferences; a
 * non-numeric message changes nothing. Each message goes through receive(), which wraps the text
 * as the "message" data entry of a RemoteMessage.
 */
package org.strongswan.android.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.strongswan.android.puresight.BlockingPageMommyTimeActivity;
import org.strongswan.android.puresight.Constants;
import org.strongswan.android.puresight.PS_PreferenceHandler;

import push.PushTokenRegistry;

@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingReceiverTest
{
	private Application mApp;
	private FirebaseMessagingReceiver mReceiver;

	@Before
	public void setUp()
	{
		mApp = RuntimeEnvironment.getApplication();
		// setupService creates the service and runs its onCreate, like the system would before
		// delivering messages.
		mReceiver = Robolectric.setupService(FirebaseMessagingReceiver.class);
	}

	private void receive(String message)
	{
		// The builder requires a destination, and the payload is only the "message" data entry
		// that the service reads.
		mReceiver.onMessageReceived(new RemoteMessage.Builder("1@fcm.googleapis.com").addData("message", message).build());
	}

	@Test
	public void mommyTimeOnShowsThePageAndOffFinishesIt()
	{
		receive("123");
		assertTrue(BlockingPageMommyTimeActivity.getBlokingState());
		Intent shown = shadowOf(mApp).getNextStartedActivity();
		assertEquals(BlockingPageMommyTimeActivity.class.getName(), shown.getComponent().getClassName());

		// The page is built from the very intent the service started, so the later off message
		// acts on this instance.
		BlockingPageMommyTimeActivity page = Robolectric.buildActivity(BlockingPageMommyTimeActivity.class, shown).setup().get();
		receive("122");
		assertFalse(BlockingPageMommyTimeActivity.getBlokingState());
		assertTrue(page.isFinishing());
	}

	@Test
	public void facebookProtectionRemovedZeroesItsPreferences()
	{
		PS_PreferenceHandler preferences = PS_PreferenceHandler.getInstance(mApp);
		// Non-zero values go in first so that the zeroes read back can only come from the message;
		// the -1 defaults tell a missing key from a zeroed one.
		preferences.putLongToPreference(Constants.PS_PREF_FB_LAST_REQ_DATE, 5L);
		preferences.putIntToPreference(Constants.PS_PREF_FB_ACCOUNT_INSTALLED, 1);
		receive("121");
		assertEquals(0L, preferences.getLong(Constants.PS_PREF_FB_LAST_REQ_DATE, -1));
		assertEquals(0, preferences.getInteger(Constants.PS_PREF_FB_ACCOUNT_INSTALLED, -1));
	}

	@Test
	public void badMessageChangesNothing()
	{
		// The flag is set first, so a wrong change by the bad message would show as false.
		BlockingPageMommyTimeActivity.setBlokingState(true);
		receive("x");
		assertTrue(BlockingPageMommyTimeActivity.getBlokingState());
		assertNull(shadowOf(mApp).getNextStartedActivity());
	}

	@Test
	public void newTokenIsKept() throws Exception
	{
		mReceiver.onNewToken("token-2");
		// The private static field of PushTokenRegistry is read by reflection to see the token the
		// service kept.
		Field token = PushTokenRegistry.class.getDeclaredField("sToken");
		token.setAccessible(true);
		assertEquals("token-2", token.get(null));
	}
}
