/*
 * Checks a login (email or phone number) against the account service before the password step. It
 * fits the input type and pre-fills the last saved login from the config. A tap on the verify
 * button validates the text and starts UserLoginTask. That task calls the service off the main
 * thread, saves the account id and login on success, then opens IG_CheckPasswordActivity or shows
 * an error. A "finish_activity" broadcast, or leaving the screen, closes the activity.
 */
package org.strongswan.android.puresight;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Locale;

import org.strongswan.android.R;
import org.strongswan.android.SelectLanguage.SelectLanguageHelper;
import org.xmlpull.v1.XmlPullParserException;

public class IG_VerifayAccountActivity extends Activity
{
    private static final String TAG = "PS_VerifayAccountActivity";


    private String mEmail ;

    private IG_FontedEditText mEmailView;


    private ProgressBar mLoadingIndicator;
    /**
     * Non-null while a request runs; the click handler returns early meanwhile, so only one
     * request is in flight, and both onPostExecute and onCancelled reset it.
     */
    private UserLoginTask mAuthTask = null;
    /**
     * Holds the activity for the inner task's dialogs and intents, where a bare this would mean
     * the task.
     */
    private IG_VerifayAccountActivity mThis = this;
    private PuresightAPI mPuresightAPI;

    /**
     * Set to null once unregistered so onDestroy and onReceive never unregister it twice, which
     * the platform rejects with an exception.
     */
    private BroadcastReceiver mBroadcastReciever = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        SelectLanguageHelper.setContextLang(getBaseContext()) ;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ig_verifay_account_activity);
        mPuresightAPI = PuresightAPI.getInstance(this);

        mLoadingIndicator = (ProgressBar) findViewById(R.id.next_loading_indication);
        mEmailView = (IG_FontedEditText) findViewById(R.id.editText_loginEmail);
        mEmailView.setPadding(10,0,10,0);
        // The login format decides the keyboard: digits only for phone numbers, the email layout
        // for emails, and the default for any other value.
        if ( mPuresightAPI.CheckEmailFormat() == Constants.IG_LoginFormatEnum.IG_LOGIN_FORMAT_PHONE_NUMBER.getValue() ) {
            mEmailView.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
        else if ( mPuresightAPI.CheckEmailFormat() == Constants.IG_LoginFormatEnum.IG_LOGIN_FORMAT_EMAIL.getValue() ) {
            mEmailView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }

        // The login saved by a successful verify pre-fills the field on the next visit; an empty
        // value leaves it blank.
        String lastConfigedAccount = mPuresightAPI.GetConfigData("account","accountLogin");
        if(!lastConfigedAccount.isEmpty())
        {
            mEmailView.setText(lastConfigedAccount);
        }

        // Lets another screen close this one by broadcasting "finish_activity"; the receiver
        // unregisters itself first.
        mBroadcastReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (null != mBroadcastReciever) {
                    unregisterReceiver(mBroadcastReciever);
                }
                mBroadcastReciever = null;
                finish();
            }
        };

        registerReceiver(mBroadcastReciever, new IntentFilter("finish_activity"));
    }

    @Override
    public void onDestroy() {
        if (null != mBroadcastReciever) {
            unregisterReceiver(mBroadcastReciever);
        }
        mBroadcastReciever = null;
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Finishing in onStop means this screen never stays on the back stack once hidden.
        finish();
    }

    public void verifayAccountClicked(View v) {

        // Ignores taps while a request is running.
        if (mAuthTask != null) {
            return;
        }

        // Store values at the time of the sign up attempt.
        mEmail        = mEmailView.getText().toString();
        // Check for a valid email address.
        if (TextUtils.isEmpty(mEmail))
        {
            IG_DialogCreator.showErrorDialog(this, getString(R.string.error_msg_login_email));
            return;
        }

        if ( mPuresightAPI.CheckEmailFormat() == Constants.IG_LoginFormatEnum.IG_LOGIN_FORMAT_PHONE_NUMBER.getValue() ) {
            // Phone logins must be exactly ten digits and nothing else: "0123456789" passes,
            // "012-345-6789" and a nine-digit number fail.
            if (!mEmail.matches("[0-9]{10}")) {
                IG_DialogCreator.showErrorDialog ( this, getString( R.string.error_invalid_email ) );
                return;
            }
        }
        else if ( mPuresightAPI.CheckEmailFormat() == Constants.IG_LoginFormatEnum.IG_LOGIN_FORMAT_EMAIL.getValue() ) {
            // Email logins go through PSUtils.validateEmail; other login formats skip format
            // checks entirely.
            if (!PSUtils.validateEmail(mEmail)) {
                IG_DialogCreator.showErrorDialog ( this, getString( R.string.error_msg_email_format ) );
                return;
            }
        }

        mAuthTask = new UserLoginTask();
        mAuthTask.execute((Void) null);

    }

    //___________________________________________________________________________________________
    //	UserLoginTask - execute background Async task using the member object
    //  in order to perform a request to the server and verifay the email of the user
    //___________________________________________________________________________________________

    public class UserLoginTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
            mLoadingIndicator.setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                // Locale.US keeps the %d domain id in ASCII digits, and the login is URL-encoded
                // as UTF-8 so characters such as '+' or '@' reach the server intact.
                String url = String.format(Locale.US,
                        "https://e%dupp.service.example/cgi-bin/ValidateAccount.py?admPass=%s&email=%s&productId=%s&deviceId=%s&checkReg=%s&userId=%s&deviceType=0&ttttttttttttt=1",
                        Constants.s_dReqDomainId, "ADM_PASS_PLACEHOLDER", URLEncoder.encode(mEmail, "UTF-8"), mPuresightAPI.GetBrandId() , "1", "1", "NA");


                IG_HttpRequest httpRequest = new IG_HttpRequest(false);
                boolean sent = httpRequest.sendRequestBack(url, null);
                String xmlResponse = httpRequest.getResponse();
                // Result codes: eTimeout means nothing was sent or nothing came back, eInternal means
                // an I/O or parse error, eLoginEmail means the account is not valid. Any other
                // value is the server status.
                if (!sent || null == xmlResponse)
                    return Constants.eTimeout;

                // Only a success status is checked further; any other status code is returned
                // unchanged for onPostExecute to describe.
                final IG_ParseRequestResponse parser = new IG_ParseRequestResponse(xmlResponse);
                int result = parser.getRequestStatus();
                if (result == Constants.eSuccess) {
                    // A missing "valid" attribute defaults to "" and so also gives eLoginEmail.
                    if (parser.getResponseAttributeValue("DATA", "valid", "").equals("1")) {
                        // A missing accountId attribute defaults to "1" and is stored as account
                        // 1.
                        String strAccountId = parser.getResponseAttributeValue("DATA", "accountId", "1");
                        int accountId = Integer.parseInt(strAccountId);
                        mPuresightAPI.setAccount(accountId);

                        // Saving the login here is what lets onCreate pre-fill it next time.
                        mPuresightAPI.SetConfigData("account","accountLogin",mEmail);
                    }
                    else
                        result = Constants.eLoginEmail;
                }
                // Reached only when no exception was thrown.
                parser.close();
                return result;
            }
            catch (IOException | XmlPullParserException ex) {
                PSUtils.logException(TAG, "doInBackground(): faile to verifay account", ex);
                return Constants.eInternal;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {

            // eLoginEmail gets its own message; every other failure code is turned into text by
            // getErrorMessageFromProgress.
            if(result != Constants.eSuccess)
            {
                // An invalid account gets its own message string; any other failure code,
                // including eTimeout and eInternal, goes through getErrorMessageFromProgress.
                if (result == Constants.eLoginEmail)
                    IG_DialogCreator.showErrorDialog(mThis, getString(R.string.install_parent_app_first));
                else
                {
                    String errorMsg = mPuresightAPI.getErrorMessageFromProgress(result, "", mThis);
                    IG_DialogCreator.showErrorDialog(mThis,errorMsg);
                }
            }else{

                // The verified login goes to the password screen in EXTRA_TEXT.
                Intent intent = new Intent(mThis, IG_CheckPasswordActivity.class);
                intent.putExtra(Intent.EXTRA_TEXT, mEmail);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            // Clearing the task here lets the user tap verify again after an error.
            mAuthTask = null;
            mLoadingIndicator.setVisibility(View.GONE);
        }

        @Override
        protected void onCancelled() {
            // A cancelled task never reaches onPostExecute, so it resets the guard and hides the
            // indicator here.
            mAuthTask = null;
            mLoadingIndicator.setVisibility(View.GONE);
        }
    }


}
