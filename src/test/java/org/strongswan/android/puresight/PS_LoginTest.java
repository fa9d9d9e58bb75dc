/*
 * Robolectric tests for the login screen: field checks done before any request, the dialogs shown
 * when the server stub refuses a login, the links on the screen, the new-user button and login by
 * a name saved in preferences. Results that arrive off the main thread are waited for with await,
 * which PS_NewCustomerTest imports together with dialogText. A helper fills the two fields, clicks
 * login and returns the first message of the dialog that appeared, so each check reads as one
 * call.
 */
package org.strongswan.android.puresight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.strongswan.android.R;

@RunWith(RobolectricTestRunner.class)
public class PS_LoginTest
{
	private final Context mContext = RuntimeEnvironment.getApplication();
	private final PuresightAPI mApi = PuresightAPI.getInstance(mContext);

	public static void await(BooleanSupplier condition) throws InterruptedException
	{
		// Polls up to 200 times, idling the main looper and sleeping 50 ms between checks, so it
		// waits about 10 seconds at most before the final assertion fails.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	static String dialogText(int id)
	{
		// Reads a text view from the dialog shown last; if no dialog has been shown, the cast
		// target is null and this throws.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	private PS_Login start()
	{
		// Setting state 0 first keeps the screen from depending on the state another test left in
		// the shared instance.
		mApi.changeAppState(0);
		return Robolectric.buildActivity(PS_Login.class).setup().get();
	}

	private String login(PS_Login login, String name, String password)
	{
		// Clearing the recorded dialogs means an earlier dialog cannot be returned for this click,
		// so null means this click showed none.
		ShadowDialog.reset();
		((EditText) login.findViewById(R.id.editText_loginEmail)).setText(name);
		((EditText) login.findViewById(R.id.editText_parentPassword)).setText(password);
		login.findViewById(R.id.button_login).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog == null ? null : dialogText(R.id.dialogMessage1);
	}

	@Test
	public void checksEachField()
	{
		PS_Login login = start();
		// The length message joins two strings around the range 4-10; both the 3-letter and the
		// 11-letter passwords below fall outside it.
		String length = mContext.getString(R.string.error_msg_password_length) + " 4-10 " + mContext.getString(R.string.error_msg_password_length_2);
		// Each call breaks one field at a time, so the expected messages follow the order the
		// screen checks them: empty email, email format, empty password, then length.
		assertEquals(mContext.getString(R.string.error_msg_login_email), login(login, "", "pass1234"));
		assertEquals(mContext.getString(R.string.error_msg_email_format), login(login, "parent@mail", "pass1234"));
		assertEquals(mContext.getString(R.string.error_msg_empty_password), login(login, "parent@mail.example", ""));
		assertEquals(length, login(login, "parent@mail.example", "abc"));
		assertEquals(length, login(login, "parent@mail.example", "abcdefghijk"));
	}

	@Test
	public void licenceRefusalShowsCode3Dialog() throws Exception
	{
		PS_Login login = start();
		login(login, "parent@mail.example", "pass1234");
		// The dialog comes from a reply handled after the click returns, so it is awaited instead
		// of read right after login.
		await(() -> ShadowDialog.getLatestDialog() instanceof IG_CustomDialog);
		assertEquals(mContext.getString(R.string.reg_error_expired), dialogText(R.id.dialogMessage1));
		assertEquals("", dialogText(R.id.dialogMessage2));
		// A refused licence leaves the app state at 0.
		assertEquals(0, mApi.getAppState());
	}

	@Test
	public void wrongPasswordOffersTheNewCustomerSite() throws Exception
	{
		PS_Login login = start();
		login(login, "parent@mail.example", "wrong99");
		await(() -> ShadowDialog.getLatestDialog() instanceof IG_CustomDialog);
		assertEquals(mContext.getString(R.string.reg_error_login), dialogText(R.id.dialogMessage1));
		assertEquals(mContext.getString(R.string.new_user_purchase_site), dialogText(R.id.dialogMessage2));
		ShadowDialog.getLatestDialog().findViewById(R.id.OkButton).performClick();
		// Clicking OK on this dialog opens the new-customer link as the data of a started intent.
		assertEquals(mContext.getString(R.string.value_new_customer_link), shadowOf(login).getNextStartedActivity().getDataString());
	}

	@Test
	public void eulaAndPrivacyLinksOpenTheirPages()
	{
		PS_Login login = start();
		TextView links = login.findViewById(R.id.eula_privecy_link);
		URLSpan[] spans = ((Spanned) links.getText()).getSpans(0, links.length(), URLSpan.class);
		spans[0].onClick(links);
		assertEquals("http://child.vendor.example/src/Languages_Localizer/Gui/License_Agreement.html", shadowOf(login).getNextStartedActivity().getDataString());
		// The spans keep their order in the text: the first opens the licence agreement, the
		// second the privacy policy.
		spans[1].onClick(links);
		assertEquals("http://vendor.example/privacy-policy.html", shadowOf(login).getNextStartedActivity().getDataString());
	}

	@Test
	public void exhaustedLicenceOffersTheSite()
	{
		PS_Login login = start();
		((EditText) login.findViewById(R.id.editText_loginEmail)).setText("parent@mail.example");
		((EditText) login.findViewById(R.id.editText_parentPassword)).setText("pass1234");
		login.findViewById(R.id.button_login).performClick();
		// the answer of a server that counts registrations (the stub answers 3), before the stub's reply is handled
		login.regProgress(4, "");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(mContext.getString(R.string.more_info_site), dialogText(R.id.dialogMessage2));
		ShadowDialog.getLatestDialog().findViewById(R.id.OkButton).performClick();
		Intent site = shadowOf(login).getNextStartedActivity();
		assertEquals(mContext.getString(R.string.value_registration_exceeded_link), site.getDataString());
	}

	@Test
	public void newUserButtonOpensNewCustomer()
	{
		PS_Login login = start();
		assertTrue(mApi.ShowCreateNewUser());
		login.findViewById(R.id.button_new_user).performClick();
		assertEquals(PS_NewCustomer.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void logsInBySavedName() throws Exception
	{
		PS_PreferenceHandler.getInstance(mContext).putStringToPreference("user", "parent@mail.example");
		Constants.mWaitAccountLoginThread = null; // a thread left by an earlier test waits for a name
		// A one-element array lets the anonymous listener record the last progress code, which the
		// test then awaits.
		int[] code = {-1};
		mApi.addServiceListener(new PuresightAPIListener()
		{
			public void serviceFailedStart() {}
			public void appStateChanged(int state) {}
			public void regProgress(int progress, String error) { code[0] = progress; }
			public void regExpired() {}
		});
		Activity login = start();
		// "__NoNeedPassword__" passes the stub's password check, so the refusal is the licence one
		await(() -> code[0] == Constants.eExpired);
		// Unlike a login from the button, this refusal shows no dialog and keeps the screen open.
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(login.isFinishing());
		// a success keeps the saved name, not the empty field
		((PS_Login) login).regProgress(0, "");
		assertEquals("parent@mail.example", mApi.GetConfigData("account", "accountLogin"));
	}
}
