/*
 * Robolectric tests for the new-customer screen: the form checks shown as dialogs on Next, account
 * creation against the server stub, the device name passed to registration, and the two links that
 * open PS_WebView. A fresh screen is built before each test with the app state at 0. The next
 * helper fills the six fields in a fixed order, clicks Next and returns the first message of a
 * custom dialog, or null when none appeared.
 */
package org.strongswan.android.puresight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.strongswan.android.puresight.PS_LoginTest.await;
import static org.strongswan.android.puresight.PS_LoginTest.dialogText;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.strongswan.android.R;

@RunWith(RobolectricTestRunner.class)
public class PS_NewCustomerTest
{
	private final Context mContext = RuntimeEnvironment.getApplication();
	private PS_NewCustomer mScreen;

	@Before
	public void start()
	{
		PuresightAPI.getInstance(mContext).changeAppState(0);
		mScreen = Robolectric.buildActivity(PS_NewCustomer.class).setup().get();
	}

	private String question()
	{
		// The spinner's selected view is a TextView, so its text is the question or hint currently
		// shown.
		Spinner spinner = mScreen.findViewById(R.id.spinner_select_secret_question);
		return ((TextView) spinner.getSelectedView()).getText().toString();
	}

	private void openQuestions()
	{
		// The secret question stays at the hint until the list has been opened once, so tests that
		// must pass the question check call this first.
		mScreen.findViewById(R.id.spinner_select_secret_question).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Fills email, confirmation, password, confirmation, answer and device name, then Next. */
	private String next(String... fields)
	{
		// The order of ids fixes the meaning of each argument; fewer than six arguments would run
		// past the end of fields.
		int[] ids = {R.id.editText_login_email, R.id.editText_confirm_login_email, R.id.editText_parent_password,
				R.id.editText_confirm_parent_password, R.id.editText_answer, R.id.editText_name_this_device};
		for (int i = 0; i < ids.length; i++)
			((EditText) mScreen.findViewById(ids[i])).setText(fields[i]);
		ShadowDialog.reset();
		mScreen.findViewById(R.id.button_next).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Only an IG_CustomDialog is read, so a wait dialog shown for a valid form gives null.
		return ShadowDialog.getLatestDialog() instanceof IG_CustomDialog ? dialogText(R.id.dialogMessage1) : null;
	}

	@Test
	public void checksTheForm()
	{
		// Formatting "x" with %51s pads it with 50 leading spaces to 51 characters, one over the
		// 50-character limit the last two checks expect.
		String a = "a@mail.example", b = "b@mail.example", long51 = String.format("%51s", "x");
		assertEquals(mContext.getString(R.string.email_address), next("", a, "pass1234", "pass1234", "x", ""));
		assertEquals(mContext.getString(R.string.confirm_login_email), next(a, "", "pass1234", "pass1234", "x", ""));
		assertEquals(mContext.getString(R.string.error_msg_email_not_match), next(a, b, "pass1234", "pass1234", "x", ""));
		assertEquals(mContext.getString(R.string.error_msg_email_format), next("a@b", "a@b", "pass1234", "pass1234", "x", ""));
		assertEquals(mContext.getString(R.string.enter_parent_password), next(a, a, "", "pass1234", "x", ""));
		assertEquals(mContext.getString(R.string.confirm_parent_password), next(a, a, "pass1234", "", "x", ""));
		assertEquals(mContext.getString(R.string.error_msg_password_no_match), next(a, a, "pass1234", "pass4321", "x", ""));
		assertEquals(mContext.getString(R.string.error_msg_password_length) + " 4-10 " + mContext.getString(R.string.error_msg_password_length_2),
				next(a, a, "abc", "abc", "x", ""));
		// the hint stands until the list is opened
		assertEquals(mContext.getString(R.string.secret_question_hint), question());
		// With only the hint selected, the question check fails even though an answer is given.
		assertEquals(mContext.getString(R.string.error_msg_empty_secret_q), next(a, a, "pass1234", "pass1234", "x", ""));
		openQuestions();
		assertEquals(mContext.getString(R.string.parent_question1), question());
		// Once a question is selected, an empty answer still gives the same message.
		assertEquals(mContext.getString(R.string.error_msg_empty_secret_q), next(a, a, "pass1234", "pass1234", "", ""));
		assertEquals("Secret answer must not be over 50 characters long", next(a, a, "pass1234", "pass1234", long51, ""));
		assertEquals("Device name must not be over 50 characters long", next(a, a, "pass1234", "pass1234", "x", long51));
	}

	@Test
	public void createsTheAccountThenMeetsTheLicenceCheck() throws Exception
	{
		openQuestions();
		// nanoTime makes the address new on each run, so the first Next creates an account and the
		// second finds it already taken.
		String email = "new" + System.nanoTime() + "@mail.example";
		next(email, email, "pass1234", "pass1234", "Rex", "");
		await(() -> ShadowDialog.getLatestDialog() instanceof IG_CustomDialog);
		assertEquals(mContext.getString(R.string.reg_error_expired), dialogText(R.id.dialogMessage1));
		// the wait dialog showed until the answer
		Dialog wait = ShadowDialog.getShownDialogs().get(0);
		assertTrue(wait instanceof ProgressDialog);
		assertFalse(wait.isShowing());
		// the account exists now
		next(email, email, "pass1234", "pass1234", "Rex", "");
		await(() -> ShadowDialog.getLatestDialog() instanceof IG_CustomDialog);
		assertEquals(mContext.getString(R.string.reg_error_already_exists), dialogText(R.id.dialogMessage1));
	}

	/** Records the device name that registration gets, in place of the registration request. */
	@Implements(PuresightAPI.class)
	public static class ShadowRegisterDevice
	{
		/**
		 * Static so the test thread can read it after registration runs; it keeps the last value
		 * across tests that use this shadow.
		 */
		static String sDeviceName;

		@Implementation
		protected void registerDevice(String name, String password, String deviceName, int languageId)
		{
			sDeviceName = deviceName;
		}
	}

	/**
	 * The shadow replaces registerDevice, and instrumentedPackages has Robolectric instrument the
	 * app's own package so a shadow of PuresightAPI can take effect.
	 */
	@Test
	@Config(shadows = ShadowRegisterDevice.class, instrumentedPackages = "org.strongswan.android.puresight")
	public void registersTheNamedDevice() throws Exception
	{
		openQuestions();
		String email = "new" + System.nanoTime() + "@mail.example";
		next(email, email, "pass1234", "pass1234", "Rex", "Kid tablet");
		// Registration runs after the click returns, so the recorded name is awaited; no server
		// reply is checked because the shadow makes no request.
		await(() -> "Kid tablet".equals(ShadowRegisterDevice.sDeviceName));
	}

	@Test
	public void linksOpenTheWebPage()
	{
		TextView text = mScreen.findViewById(R.id.textView_select_create_account);
		ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
		// Two clickable spans: index 0 leads to the terms of use page and index 1 to the privacy
		// policy, whose title travels as an extra.
		assertEquals(2, links.length);
		links[1].onClick(text);
		Intent intent = shadowOf(mScreen).getNextStartedActivity();
		assertEquals(mContext.getString(R.string.privacy_policy), intent.getStringExtra(PS_WebView.KEY_TITLE));
		links[0].onClick(text);
		intent = shadowOf(mScreen).getNextStartedActivity();
		assertEquals(PS_WebView.class.getName(), intent.getComponent().getClassName());

		// Building PS_WebView from the started intent checks that the intent alone carries the
		// title and the page to load.
		PS_WebView page = Robolectric.buildActivity(PS_WebView.class, intent).setup().get();
		assertEquals(mContext.getString(R.string.terms_of_use), page.getTitle().toString());
		assertEquals("http://child.vendor.example/src/Languages_Localizer/Gui/License_Agreement.html",
				shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
		page.onBackPressed();
		// Pressing back on the web page starts the launcher activity.
		assertEquals(PS_Launcher.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
	}
}
