/*
 * Runs the login screen: it validates a typed user name and password and passes them to the shared
 * PuresightAPI, or, when the "needToCheckAutomaticReg" preference is 1, logs in automatically with
 * a saved "user" name and no password. Two process-wide threads, kept in Constants, block on
 * shared monitors. Once the account thread is woken, or at once if a name is already saved, it
 * posts to a UI-thread Handler that calls checkAutomaticRegistration. The activity receives API
 * callbacks only between onResume and onPause. The mManualChecking flag tells appStateChanged and
 * regProgress whether a result belongs to a button press or to the automatic attempt.
 */
package org.strongswan.android.puresight;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.strongswan.android.R;
import org.strongswan.android.SelectLanguage.SelectLanguageHelper;

public class PS_Login extends Activity implements PuresightAPIListener {

    private static final String TAG = "PS_Login";

    private PS_PreferenceHandler mPreferences;
    private PuresightAPI mPuresightAPI;
    private EditText mPasswordEditText;
    private EditText mLoginEmailEditText;
    /**
     * True from a validated button press until the next appStateChanged or regProgress result.
     * While it is true, callbacks are handled as the answer to the typed login, and the account
     * thread does not post its login message. It is written on the UI thread and read on the
     * account-waiting thread.
     */
    private Boolean mManualChecking = false;

    /**
     * Inclusive bounds, checked in checkLoginInfo only when the API requires a password: 4 and 10
     * characters pass, 3 and 11 are rejected.
     */
    private static final int PASSWORD_MIN_LENGTH = 4;
    private static final int PASSWORD_MAX_LENGTH = 10;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
          SelectLanguageHelper.setContextLang(getBaseContext());
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.ps_login);
        Integer logoBGcolor;
        // The footer and the logo both take the header background colour resource.
        Integer footerBGColor = (ContextCompat.getColor(getApplicationContext(),R.color.headerbgcolor));
        logoBGcolor = ContextCompat.getColor(getApplicationContext(),R.color.headerbgcolor);

        ImageView logo = (ImageView) findViewById(R.id.imageView_logo);
        logo.setBackgroundColor(logoBGcolor);

        // Both are shared instances; this API instance is also the one the activity registers with
        // as a listener in onResume.
        mPuresightAPI = PuresightAPI.getInstance(PS_Login.this);
        mPreferences = PS_PreferenceHandler.getInstance(this);

        Button loginButton = (Button)findViewById(R.id.button_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkLoginInfo();
            }
        });

        TextView footer = (TextView) findViewById(R.id.footer);

        footer.setBackgroundColor(footerBGColor);
        // The footer string stores line breaks as the __PS_NL__ placeholder, which is replaced
        // with real newlines here.
        footer.setText(getResources().getString(R.string.new_user_footer).replace("__PS_NL__", "\n"));

        mPasswordEditText = (EditText)findViewById(R.id.editText_parentPassword);
        mPasswordEditText.setPadding(10, 0, 10, 0);

        mLoginEmailEditText = (EditText)findViewById(R.id.editText_loginEmail);
        mLoginEmailEditText.setPadding(10, 0, 10, 0);




        // In the phone-number login format the name field gets a numeric keyboard, and
        // checkLoginInfo skips e-mail syntax checking, which runs only for the e-mail format.
        if (mPuresightAPI.CheckEmailFormat() == Constants.IG_LoginFormatEnum.IG_LOGIN_FORMAT_PHONE_NUMBER.getValue())
        {
            mLoginEmailEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        Button newUserButton = (Button)findViewById(R.id.button_new_user);

        // When the API does not offer account creation, the button gets no listener and is hidden
        // with INVISIBLE, which keeps its layout space.
        if (mPuresightAPI.ShowCreateNewUser()) {

            newUserButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    startNewCustomer();
                }
            });
        }else{
            newUserButton.setVisibility(Button.INVISIBLE);
        }

        TextView no_password = (TextView)findViewById(R.id.no_password_link);
        // LinkMovementMethod makes the link spans in these texts respond to taps.
        no_password.setMovementMethod(LinkMovementMethod.getInstance());

        TextView links = (TextView)findViewById(R.id.eula_privecy_link);
        links.setMovementMethod(LinkMovementMethod.getInstance());

        // Without a required password, the password field and its no-password link are hidden, and
        // checkLoginInfo substitutes Constants.NO_NEED_PASSWORD_STRING for whatever the field
        // holds.
        if(!mPuresightAPI.GetIsLoginPasswordRequired())
        {
            no_password.setVisibility(TextView.INVISIBLE);
            mPasswordEditText.setVisibility(EditText.INVISIBLE);
        }

        // A missing preference reads as 1, so the automatic attempt is set up unless another value
        // was stored.
        int needToCheckAutomaticReg = mPreferences.getInteger("needToCheckAutomaticReg",1);

        if (needToCheckAutomaticReg == 1)
        {
            // The thread references are static in Constants and are never cleared here, so each
            // thread starts at most once per process. A recreated activity gets no waiter of its
            // own, and the running thread keeps calling into the instance that created it.
            if (Constants.mWaitAccountLoginThread == null)
            {
                //start thread that waits for a saved account name and then tries automatic login
                Constants.mWaitAccountLoginThread = new Thread(new Runnable() {

                    public void run()
                    {
                        try
                        {
                            waitAccountLoginThread();
                        }
                        catch (Exception e)
                        {
                            PSUtils.logException(TAG, "ACCOUNT LOGIN THREAD TERMINATED WITH ERROR", e);
                        }
                    }
                });

                Constants.mWaitAccountLoginThread.start();
            }

            // This second thread only parks on mNotifyAccountLoginSyncObj until it is notified or
            // interrupted, then ends.
            if (Constants.mNotifyAccountLoginThread == null)
            {
                Constants.mNotifyAccountLoginThread = new Thread(new Runnable() {

                    public void run()
                    {
                        try
                        {
                            notifyAccountLoginThread();
                        }
                        catch (Exception e)
                        {
                            PSUtils.logException(TAG, "NOTIFY ACCOUNT LOGIN THREAD TERMINATED WITH ERROR\n", e);
                        }
                    }
                });

                Constants.mNotifyAccountLoginThread.start();
            }
        }

    }

    /**
     * Runs on the UI thread through handler. With a saved user name it logs in using
     * Constants.NO_NEED_PASSWORD_STRING and the language_id resource, then returns true; the
     * result arrives later via regProgress and appStateChanged with mManualChecking false. With no
     * saved name it returns false and does nothing. The handler ignores the return value.
     */
    public Boolean checkAutomaticRegistration()
    {
        //a saved account name means automatic registration is enabled,
        //let's try to login


        String savedUserName = mPreferences.getString("user", "");

        if (!savedUserName.isEmpty())
        {
            // Integer.parseInt throws NumberFormatException if the language_id resource is not a
            // decimal integer.
            mPuresightAPI.loginUser(savedUserName,Constants.NO_NEED_PASSWORD_STRING,"",Integer.parseInt(getString(R.string.language_id)));

            return true;
        }
        else
        {
            return false;
        }

    }

    /**
     * Runs on the worker thread. If no user name is saved yet, it blocks on
     * mWaitAccountLoginSyncObj until other code notifies that monitor; an interrupt also ends the
     * wait and is swallowed. It then posts message 0 to handler, unless a typed login is in
     * progress, so the login call itself happens on the UI thread.
     */
    public void waitAccountLoginThread()
    {
        String savedUserName = mPreferences.getString("user", "");

        if (savedUserName.isEmpty()) //no account name to connect has been saved yet
        {
            //lock on the obj we will wait for
            synchronized(Constants.mWaitAccountLoginSyncObj)
            {
                try
                {
                    //wait until another thread signals the shared object
                    Constants.mWaitAccountLoginSyncObj.wait();
                }
                catch(InterruptedException e)
                {
                }
            }
        }

        if (mManualChecking.booleanValue() == false) {
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * Blocks on mNotifyAccountLoginSyncObj until notified or interrupted, swallows any interrupt
     * and returns with no further work.
     */
    public void notifyAccountLoginThread()
    {
        //lock on the shared obj,we will wait for signal
        synchronized (Constants.mNotifyAccountLoginSyncObj)
        {
            try
            {
                //wait until another thread signals the shared object
                Constants.mNotifyAccountLoginSyncObj.wait();
            }
            catch(InterruptedException e)
            {
            }

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mPuresightAPI.removeServiceListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The listener is registered while the screen is resumed and removed in onPause. Any app
        // state other than 0 sends the user straight to the launcher.
        mPuresightAPI.addServiceListener(this);

        if(mPuresightAPI.getAppState() != 0)
            startLauncher();
    }

    private void showInfoDialog(String text){

        IG_CustomDialog editDialog = new IG_CustomDialog(this);
        editDialog.setMessage1(text);
        editDialog.show();
    }

    private void checkLoginInfo(){

        String userName = mLoginEmailEditText.getText().toString();
        String pass = mPasswordEditText.getText().toString();

        // When no password is required, the constant replaces the typed text, so the hidden
        // field's content is never sent.
        if(!mPuresightAPI.GetIsLoginPasswordRequired()){

            pass = Constants.NO_NEED_PASSWORD_STRING;
        }

        if (TextUtils.isEmpty(userName)){
            showInfoDialog(getString(R.string.error_msg_login_email));
            return;
        }

        if(mPuresightAPI.CheckEmailFormat() == Constants.IG_LoginFormatEnum.IG_LOGIN_FORMAT_EMAIL.getValue()) {
            if (!PSUtils.validateEmail(userName)){

                showInfoDialog(getString(R.string.error_msg_email_format));
                return;
            }
        }

        if ( TextUtils.isEmpty(pass)){
            showInfoDialog(getString(R.string.error_msg_empty_password));
            return;
        }
        if(mPuresightAPI.GetIsLoginPasswordRequired()) {
            if (pass.length() < PASSWORD_MIN_LENGTH || pass.length() > PASSWORD_MAX_LENGTH) {
                // For example, with a password required, a 3-character password passes the empty
                // check but fails here. The message is the first length string, then " 4-10 ",
                // then the second string.
                showInfoDialog(getString(R.string.error_msg_password_length) + String.format(" %d-%d ", PASSWORD_MIN_LENGTH, PASSWORD_MAX_LENGTH) + getString(R.string.error_msg_password_length_2));
                return;
            }
        }

        // The flag is set before loginUser so the callbacks are treated as a manual attempt and
        // the account thread will not post its own login.
        mManualChecking = true;

        mPuresightAPI.loginUser(userName,pass,"",Integer.valueOf(getString(R.string.language_id)));
    }

    /**
     * Hides the soft keyboard, then opens the registration screen with request code 0.
     */
    private void startNewCustomer(){


        EditText loginEmailEdit = (EditText)findViewById(R.id.editText_loginEmail);
        InputMethodManager imm = (InputMethodManager)getSystemService (Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(loginEmailEdit.getWindowToken(), 0);

        Intent intent = new Intent(PS_Login.this, PS_NewCustomer.class);
        startActivityForResult(intent, 0);
    }

    /**
     * With CLEAR_TOP, if a launcher already exists in the task, the activities above it are
     * closed. finish removes this screen so that back does not return to login.
     */
    private void startLauncher()
    {
        Intent launcherIntent = new Intent(PS_Login.this, PS_Launcher.class);
        launcherIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(launcherIntent);
        finish();
    }

    @Override
    public void serviceFailedStart() {
        startLauncher();
    }

    /**
     * In automatic mode the screen is left only for states 2 and 102. In manual mode, states 2 and
     * 102 first store the typed name as "user" for later automatic logins; every state then clears
     * the flag and opens the launcher.
     */
    @Override
    public void appStateChanged(int state) {

        if(mManualChecking == false)
        {
            if(state == 2 || state == 102){

                startLauncher();
                finish();
            }
        }
        else
        {
            if(state == 2 || state == 102) {

                String savedUserName = mLoginEmailEditText.getText().toString();

                mPreferences.putStringToPreference("user", savedUserName);

            }

            mManualChecking = false;

            startLauncher();
        }
    }

    @Override
    public void regProgress(int progress, String error) {

        if(mManualChecking == false)
        {
            // An automatic attempt reacts only to progress 0. On success it stores the saved name it
            // logged in with to preferences and to the "account" config.
            if (progress == Constants.eSuccess)
            {
                String savedUserName = mPreferences.getString("user", "");

                mPreferences.putStringToPreference("user", savedUserName);

                mPuresightAPI.SetConfigData("account", "accountLogin", savedUserName);

                startLauncher();
                finish();
            }
        }
        else
        {
            // The flag is cleared for every progress code, so a later callback is handled as
            // automatic.
            mManualChecking = false;

            String message = mPuresightAPI.getErrorMessageFromProgress(progress,error,PS_Login.this);

            // An expired account is stored in PS_Config along with its message. Exhausted and login
            // failures get a site button whose link resource depends on the code. Other codes show
            // no dialog.
            if (progress == Constants.eExpired) {
                PS_Config config = PS_Config.getInstance();
                config.errMsg(message);
                config.code(progress);

                IG_CustomDialog dialog = new IG_CustomDialog(PS_Login.this);
                dialog.setMessage1(message);
                dialog.setMessage2("");
                dialog.show();

            } else if ((progress == Constants.eExhausted) || (progress == Constants.eLogin)) {

                IG_CustomDialog dialog = new IG_CustomDialog(PS_Login.this);

                // eExhausted pairs the more-info text with the registration-exceeded link, and
                // eLogin pairs the purchase text with the new-customer link. The chosen id goes to
                // setButtonText together with the site button label.
                int id = progress == Constants.eExhausted ? R.string.value_registration_exceeded_link : R.string.value_new_customer_link;

                if (progress == Constants.eExhausted) {
                    dialog.setMessage2(R.string.more_info_site);

                } else {
                    dialog.setMessage2(R.string.new_user_purchase_site);
                }

                dialog.setMessage1(message);

                dialog.setButtonText(R.string.site_button, true, id);

                dialog.show();
            }
        }
    }

    @Override
    public void regExpired() {}

    /**
     * Created by the no-argument constructor while the activity is constructed, so it is bound to
     * the UI thread's looper and carries checkAutomaticRegistration onto that thread. The
     * message's what value is not read.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            checkAutomaticRegistration();
        }
    };

}
