/*
 * Walks the second-install flow against the stub server: account check, password check, children
 * list, add protection, add child and the preset overview, each screen built on its own with the
 * state it needs. Helpers find and click views by their text, read the latest error dialog, and
 * read started screens in order; signIn() goes through the password screen so the account and
 * token are kept as the flow keeps them. A @Before switches the static installation type to second
 * install and sets state 0; an @After sets the statics back.
 */
package org.strongswan.android.puresight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.strongswan.android.R;

/**
 * The second-install flow against the stub server: account, password, children, add child, preset.
 */
@RunWith(RobolectricTestRunner.class)
public class IG_SecondInstallTest
{
    private final Context mContext = RuntimeEnvironment.getApplication();
    private PuresightAPI mApi;

    @Before
    public void secondInstall()
    {
        mApi = PuresightAPI.getInstance(mContext);
        // Both statics are set here and put back after each test, since later tests in the same
        // JVM read them.
        Constants.s_installationType = Constants.IG_INSTALL_INTERFACE_TYPE_SECOND_INSTALL;
        mApi.changeAppState(0);
    }

    @After
    public void restore()
    {
        Constants.s_installationType = Constants.IG_INSTALL_INTERFACE_TYPE_SUPPORT_FIRST_INSTALL;
        Constants.s_selectedChildProfileId = 0;
    }

    private static String dialogMessage()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With no dialog shown this gives an empty string, so the waits below can compare it
        // without a null check.
        return (dialog == null) ? "" : ((TextView) dialog.findViewById(R.id.error_dialog_message)).getText().toString();
    }

    /**
     * Searches the view tree depth first and returns the first TextView whose text matches;
     * contentEquals also works on styled text.
     */
    private static View withText(View view, String text)
    {
        if ((view instanceof TextView) && text.contentEquals(((TextView) view).getText()))
            return view;
        for (int i = 0; (view instanceof ViewGroup) && (i < ((ViewGroup) view).getChildCount()); i++)
        {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    /** Clicks the view that shows the given text, e.g. a layout's Next button. */
    private static void click(Activity activity, int textId)
    {
        withText(activity.getWindow().getDecorView(), activity.getString(textId)).performClick();
        // The click's work is posted to the main looper, so it is idled before anything is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Class<?> started(Activity activity) throws ClassNotFoundException
    {
        // The started screen's name is turned into a Class so tests can compare it with a class
        // literal.
        return Class.forName(shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Signs in the way the account and password screens do, which keeps the account and the token. */
    private void signIn(int accountId, String login) throws Exception
    {
        // The account id is set first, as the account check would, because the password check is
        // tied to that account.
        mApi.setAccount(accountId);
        Activity screen = Robolectric.buildActivity(IG_CheckPasswordActivity.class,
                new Intent(mContext, IG_CheckPasswordActivity.class).putExtra(Intent.EXTRA_TEXT, login)).setup().get();
        ((EditText) screen.findViewById(R.id.editText_authentication)).setText("pass1234");
        click(screen, R.string.install_next);
        PS_LoginTest.await(screen::isFinishing);
        assertEquals(IG_ChildrenListActivity.class, started(screen));
    }

    @Test
    public void accountCheckRefusesEmptyBadAndUnknownLoginsAndOpensThePasswordCheck() throws Exception
    {
        // In second-install state 0 the launcher's first start is the account check, and that same
        // intent is used to build it.
        Activity launcher = Robolectric.buildActivity(PS_Launcher.class).create().get();
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(IG_VerifayAccountActivity.class.getName(), intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(IG_VerifayAccountActivity.class, intent).setup().get();
        EditText login = screen.findViewById(R.id.editText_loginEmail);

        // An empty login is refused at once, with no request made.
        click(screen, R.string.install_next);
        assertEquals(mContext.getString(R.string.error_msg_login_email), dialogMessage());
        // A login with no top-level domain fails the format check.
        login.setText("parent@mail");
        click(screen, R.string.install_next);
        assertEquals(mContext.getString(R.string.error_msg_email_format), dialogMessage());
        login.setText("nobody@mail.example");
        // A well-formed but unknown login needs the server's answer, so the test waits for its
        // message.
        click(screen, R.string.install_next);
        PS_LoginTest.await(() -> dialogMessage().equals(mContext.getString(R.string.install_parent_app_first)));

        login.setText("parent@mail.example");
        click(screen, R.string.install_next);
        PS_LoginTest.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(IG_CheckPasswordActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("parent@mail.example", next.getStringExtra(Intent.EXTRA_TEXT));
        // A known login keeps account 1001 in PuresightAPI and stores the login in the account
        // config.
        assertEquals(1001, mApi.getAccount());
        assertEquals("parent@mail.example", mApi.GetConfigData("account", "accountLogin"));
    }

    /** A brand whose logins are phone numbers. */
    @Implements(PuresightAPI.class)
    public static class ShadowPhoneLoginAPI
    {
        @Implementation
        public int CheckEmailFormat()
        {
            return Constants.IG_LoginFormatEnum.IG_LOGIN_FORMAT_PHONE_NUMBER.getValue();
        }
    }

    @Test
    @Config(shadows = ShadowPhoneLoginAPI.class, instrumentedPackages = "org.strongswan.android.puresight")
    public void accountCheckWantsTenDigitsForAPhoneLogin() throws Exception
    {
        Activity screen = Robolectric.buildActivity(IG_VerifayAccountActivity.class).setup().get();
        EditText login = screen.findViewById(R.id.editText_loginEmail);
        // Nine digits are refused; ten digits below pass and keep account 1002.
        login.setText("050123456");
        click(screen, R.string.install_next);
        assertEquals(mContext.getString(R.string.error_invalid_email), dialogMessage());
        login.setText("0501234567");
        click(screen, R.string.install_next);
        PS_LoginTest.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals("0501234567", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(1002, mApi.getAccount());
    }

    @Test
    public void passwordCheckRefusesEmptyAndWrongPasswordsAndKeepsTheToken() throws Exception
    {
        Activity screen = Robolectric.buildActivity(IG_CheckPasswordActivity.class,
                new Intent(mContext, IG_CheckPasswordActivity.class).putExtra(Intent.EXTRA_TEXT, "parent@mail.example")).setup().get();
        click(screen, R.string.install_next);
        // An empty password is refused at once.
        assertEquals(mContext.getString(R.string.enter_parent_password), dialogMessage());
        ((EditText) screen.findViewById(R.id.editText_authentication)).setText("wrong99");
        click(screen, R.string.install_next);
        PS_LoginTest.await(() -> dialogMessage().equals(mContext.getString(R.string.reg_error_login_password)));
        // A wrong password leaves no token.
        assertFalse(AuthTokenManager.getInstance().canHaveToken());

        ((EditText) screen.findViewById(R.id.editText_authentication)).setText("pass1234");
        mApi.setAccount(1002); // another account's id
        click(screen, R.string.install_next);
        PS_LoginTest.await(() -> dialogMessage().equals(mContext.getString(R.string.reg_error_login)));
        mApi.setAccount(1001); // the one the account check keeps
        click(screen, R.string.install_next);
        PS_LoginTest.await(screen::isFinishing);
        // On success the password screen finishes, opens the children list, and keeps the token
        // together with the login and password used.
        assertEquals(IG_ChildrenListActivity.class, started(screen));
        assertTrue(AuthTokenManager.getInstance().canHaveToken());
        assertEquals("parent@mail.example", Constants.mInstallAccount);
        assertEquals("pass1234", Constants.mInstallPassword);
    }

    @Test
    public void childrenListShowsTheChildrenAndTheSharedProfileAndOpensThePreset() throws Exception
    {
        signIn(1001, "parent@mail.example");
        Activity screen = Robolectric.buildActivity(IG_ChildrenListActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.childsList);
        // The list is filled after the server replies, so the test waits until the adapter is set.
        PS_LoginTest.await(() -> list.getAdapter() != null);
        assertEquals(1, list.getHeaderViewsCount());
        ListAdapter adapter = list.getAdapter();
        // Position 0 is the header, so the children start at 1, then the shared profile.
        assertFalse(adapter.isEnabled(0)); // the header takes no taps
        View dana = adapter.getView(1, null, list);
        assertEquals("Dana", ((TextView) dana.findViewById(R.id.item)).getText().toString());
        // A child has no sub text and, with no picture, shows the girl placeholder.
        assertEquals(View.GONE, dana.findViewById(R.id.sub_text).getVisibility());
        assertEquals(R.drawable.add_picture_girl, shadowOf(((ImageView) dana.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
        View shared = adapter.getView(2, null, list);
        assertEquals(mContext.getString(R.string.shared_profile_name), ((TextView) shared.findViewById(R.id.item)).getText().toString());
        assertEquals(mContext.getString(R.string.shared_sub_text), ((TextView) shared.findViewById(R.id.sub_text)).getText().toString());

        click(screen, R.string.install_add);
        assertEquals(IG_AddProtectionActivity.class, started(screen));
        list.performItemClick(dana, 1, 0);
        Intent preset = shadowOf(screen).getNextStartedActivity();
        assertEquals(IG_PresetOverviewActivity.class.getName(), preset.getComponent().getClassName());
        // The preset gets the child's age, gender key and name as extras.
        assertEquals("10", preset.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("2", preset.getStringExtra("PROFILE_GENDER"));
        assertEquals("Dana", preset.getStringExtra("PROFILE_NAME"));
    }

    @Test
    public void childrenListRefusedShowsTheServerMessage() throws Exception
    {
        mApi.setAccount(1001);
        // An expired one-time token makes the server refuse the list, which shows the connection
        // error.
        AuthTokenManager.getInstance().saveAuthOTP("expired");
        Robolectric.buildActivity(IG_ChildrenListActivity.class).setup();
        PS_LoginTest.await(() -> dialogMessage().equals(mContext.getString(R.string.server_connection)));
    }

    @Test
    public void accountWithoutChildrenGoesToAddProtection() throws Exception
    {
        // Account 1002 has no children, so the list opens add protection straight away.
        signIn(1002, "0501234567");
        Activity screen = Robolectric.buildActivity(IG_ChildrenListActivity.class).setup().get();
        PS_LoginTest.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(IG_AddProtectionActivity.class, started(screen));
    }

    @Test
    public void addProtectionOpensAddChildOrTheFamilyDevicePreset() throws Exception
    {
        Activity screen = Robolectric.buildActivity(IG_AddProtectionActivity.class).setup().get();
        // With no gender chosen the title reads as for a boy.
        assertEquals("My son", ((TextView) screen.findViewById(R.id.my_child_title_text)).getText().toString());
        screen.findViewById(R.id.my_child_title_text).performClick();
        assertEquals(IG_AddChildActivity.class, started(screen));

        screen = Robolectric.buildActivity(IG_AddProtectionActivity.class).setup().get();
        screen.findViewById(R.id.family_device_image).performClick();
        Intent preset = shadowOf(screen).getNextStartedActivity();
        assertEquals(IG_PresetOverviewActivity.class.getName(), preset.getComponent().getClassName());
        // The family device choice opens the preset with the default age and gender key 0.
        assertEquals(Constants.s_defaultProfileAge, preset.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("0", preset.getStringExtra("PROFILE_GENDER"));
    }

    /** Picks a birthday the given number of years ago, and days later, in the form's date dialog. */
    private static void pickBirthday(Activity screen, int yearsAgo, int daysLater)
    {
        screen.findViewById(R.id.date_picker_button).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysLater);
        // The date is today moved by daysLater, then yearsAgo earlier; for 13 years and 10 days
        // the child is 12, 10 days short of 13.
        dialog.updateDate(day.get(Calendar.YEAR) - yearsAgo, day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // The positive button sets the date on the form, and its work is posted, so the looper is
        // idled after.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void chooseGender(Activity screen, int position)
    {
        ((Spinner) screen.findViewById(R.id.spinner)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addChildChecksTheFormAddsTheChildWithItsPictureAndOpensThePreset() throws Exception
    {
        signIn(1001, "parent@mail.example");
        Activity screen = Robolectric.buildActivity(IG_AddChildActivity.class).setup().get();
        EditText name = screen.findViewById(R.id.child_name_text);
        // This name is refused before any other check.
        name.setText("7up");
        click(screen, R.string.install_next);
        assertEquals(mContext.getString(R.string.error_child_name_ilegal), dialogMessage());

        // ten days before the 13th birthday: 12 completed years
        pickBirthday(screen, 13, 10);
        assertEquals("12 years old", ((TextView) screen.findViewById(R.id.date_picker_button)).getText().toString());
        name.setText("Noa");
        pickBirthday(screen, 9, 0);
        click(screen, R.string.install_next);
        // With no gender chosen the form refuses Next with a toast that uses the child's name.
        assertEquals("Please choose whether Noa is a boy or a girl.", ShadowToast.getTextOfLatestToast());
        // Position 1 is the girl choice, as the "her" below and the gender key 2 at the end show.
        chooseGender(screen, 1);
        pickBirthday(screen, 30, 0);
        click(screen, R.string.install_next);
        // A 30-year-old is out of the range of 2 to 18 years.
        assertEquals("Noa must be 2 to 18 years old to get her own protection.", ShadowToast.getTextOfLatestToast());

        name.setText("dana");
        pickBirthday(screen, 9, 0);
        // Lowercase "dana" is refused as a duplicate of the listed Dana.
        click(screen, R.string.install_next);
        assertEquals(mContext.getString(R.string.duplicate_name_error), dialogMessage());
        assertFalse(screen.isFinishing());

        // The picture comes from the gallery, then from the crop activity's output file.
        screen.findViewById(R.id.add_picture).performClick();
        // The gallery pick is started for a result, and its answer then starts the crop for a
        // result.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        Intent crop = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The crop writes to the file named in EXTRA_OUTPUT, so the test writes a small PNG there
        // before reporting the crop done.
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(output.getPath()))
        {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, new Intent());
        // The picture is read after the crop result, so the test waits until the change-picture
        // text shows.
        PS_LoginTest.await(() -> screen.findViewById(R.id.change_picture_text).getVisibility() == View.VISIBLE);

        name.setText("Noa Lee");
        click(screen, R.string.install_next);
        // A name with a space is accepted; the form finishes and opens the preset with age 9 and
        // the girl key 2.
        assertTrue(screen.isFinishing());
        Intent preset = shadowOf(screen).getNextStartedActivity();
        assertEquals(IG_PresetOverviewActivity.class.getName(), preset.getComponent().getClassName());
        assertEquals("9", preset.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("2", preset.getStringExtra("PROFILE_GENDER"));
        // The new profile id is kept both as the selected profile and as the install profile.
        assertEquals(String.valueOf(Constants.s_selectedChildProfileId), Constants.mInstallProfileId);

        // The list now shows Noa with the uploaded picture instead of the placeholder.
        Activity children = Robolectric.buildActivity(IG_ChildrenListActivity.class).setup().get();
        ListView list = children.findViewById(R.id.childsList);
        PS_LoginTest.await(() -> list.getAdapter() != null);
        // The new child is the last item in the list.
        View noa = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        assertEquals("Noa Lee", ((TextView) noa.findViewById(R.id.item)).getText().toString());
        ImageView icon = noa.findViewById(R.id.icon);
        PS_LoginTest.await(() -> icon.getDrawable() != null);
        // -1 means the drawable was not made from a resource, so it is the uploaded picture and
        // not a placeholder.
        assertEquals(-1, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void addChildKeepsTheAgeWhenRecreated()
    {
        ActivityController<IG_AddChildActivity> form = Robolectric.buildActivity(IG_AddChildActivity.class).setup();
        pickBirthday(form.get(), 9, 0);
        form.recreate();
        // The chosen age survives the activity being recreated.
        assertEquals("9 years old", ((TextView) form.get().findViewById(R.id.date_picker_button)).getText().toString());
    }

    @Test
    public void presetShowsThePolicyForTheChildAndTheLicenceCheckRefusesNext() throws Exception
    {
        signIn(1001, "parent@mail.example");
        Activity screen = Robolectric.buildActivity(IG_PresetOverviewActivity.class, new Intent()
                .putExtra(Intent.EXTRA_TEXT, "10").putExtra("PROFILE_GENDER", "2").putExtra("PROFILE_NAME", "Dana")).setup().get();
        // The title and items follow the age and gender given in the extras.
        assertEquals("Protection for girls aged 8 to 12", ((TextView) screen.findViewById(R.id.preset_title)).getText().toString());
        LinearLayout list = screen.findViewById(R.id.preset_list);
        // The list holds two views besides the four policy items.
        assertEquals(2 + 4, list.getChildCount());
        View websites = list.getChildAt(1);
        TextView details = websites.findViewById(R.id.details);
        assertEquals("Websites", ((TextView) websites.findViewById(R.id.title)).getText().toString());
        assertEquals("Adult and dating sites are blocked for Dana.", details.getText().toString());
        // Details start hidden; tapping the title shows them with the footer, and tapping the
        // arrow hides them again.
        assertEquals(View.GONE, details.getVisibility());
        websites.findViewById(R.id.title).performClick();
        assertEquals(View.VISIBLE, details.getVisibility());
        assertEquals(View.VISIBLE, websites.findViewById(R.id.footer).getVisibility());
        websites.findViewById(R.id.arrow).performClick();
        assertEquals(View.GONE, details.getVisibility());
        // The fourth item shows no arrow.
        assertEquals(View.GONE, list.getChildAt(4).findViewById(R.id.arrow).getVisibility());

        // Dana, chosen in the list, gets the licence refusal; a profile that is not the account's is refused
        Constants.s_selectedChildProfileId = 5001;
        click(screen, R.string.install_next);
        // The licence refusal comes in an IG_CustomDialog, not the usual error dialog, so the test
        // waits for that type.
        PS_LoginTest.await(() -> ShadowDialog.getLatestDialog() instanceof IG_CustomDialog);
        assertEquals(mContext.getString(R.string.reg_error_expired),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogMessage1)).getText().toString());
        Constants.s_selectedChildProfileId = 9999;
        // The earlier dialog is cleared, so dialogMessage reads only the one this click brings.
        ShadowDialog.reset();
        click(screen, R.string.install_next);
        PS_LoginTest.await(() -> dialogMessage().equals(mContext.getString(R.string.reg_error_login)));
        // Both refusals leave the app state at 0.
        assertEquals(0, mApi.getAppState());
    }
}
