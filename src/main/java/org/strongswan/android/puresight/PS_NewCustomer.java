/*
 * Runs the new-account form. The Next button reads the e-mail, password, secret question, answer
 * and device name, checks them in a fixed order, and on success calls registerNewUser on the
 * shared PuresightAPI and shows a blocking progress dialog. The outcome arrives through listener
 * callbacks, registered only between onResume and onPause. regProgress closes the dialog and shows
 * the error text it was given; appStateChanged and serviceFailedStart move to the launcher and
 * finish this screen. The inner HintSpinnerAdapter feeds the question spinner, and its selected
 * flag decides whether a question counts as chosen.
 */
package org.strongswan.android.puresight;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.strongswan.android.R;
import org.strongswan.android.SelectLanguage.SelectLanguageHelper;

public class PS_NewCustomer extends Activity implements PuresightAPIListener, AdapterView.OnItemSelectedListener {

    private static final String TAG = "PS_NewCustomer";

    /**
     * Passed to PS_WebView as KEY_URL when the matching phrase is tapped.
     */
    private static final String PRIVACY_POLICY_URL = "http://vendor.example/privacy-policy.html";
    private static final String TERMS_OF_USE_URL = "http://child.vendor.example/src/Languages_Localizer/Gui/License_Agreement.html";

    /**
     * Inclusive password bounds: 4 and 10 characters pass, 3 and 11 do not.
     */
    private static final int PASSWORD_MIN_LENGTH = 4;
    private static final int PASSWORD_MAX_LENGTH = 10;

    /**
     * Inclusive upper bounds: 50 characters pass and 51 are rejected; the empty checks are the
     * only lower limits.
     */
    private static final int SECRET_ANSWER_MAX_LENGTH = 50;
    private static final int DEVICE_NAME_MAX_LENGTH = 50;

    /**
     * HintSpinnerAdapter builds its rows with this inflater, which is set in onCreate.
     */
    private LayoutInflater mInflater;

    /**
     * HintSpinnerAdapter reads this field only for its hint and normal text colours, so the
     * spinner rows match the e-mail field.
     */
    private EditText mLoginEmail;
    private PuresightAPI mPuresightAPI;
    /**
     * The last progress dialog shown, which regProgress dismisses; it stays null until the first
     * valid submission.
     */
    private ProgressDialog mPleaseWait;

    /**
     * Spinner positions index this array, so its order is the order of the questions in the
     * drop-down.
     */
    private final int[] PREDEFINED_QUESTIONS = new int[] {
            R.string.parent_question1, R.string.parent_question2,
            R.string.parent_question3, R.string.parent_question4
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
          SelectLanguageHelper.setContextLang(getBaseContext());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ps_new_customer);

        mPuresightAPI = PuresightAPI.getInstance(PS_NewCustomer.this);
        ImageView logo = (ImageView) findViewById(R.id.imageView_logo);
        logo.setBackgroundColor (ContextCompat.getColor(getApplicationContext(),R.color.headerbgcolor));

        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        initQuestionsSpinner();
       
        mLoginEmail = (EditText)findViewById(R.id.editText_login_email);
        
        TextView textView = (TextView) findViewById(R.id.textView_select_create_account);
        // clickify is given the phrase and a listener; the listener opens PS_WebView with the
        // phrase as the title and the matching URL constant.
        PSUtils.clickify(textView, getString(R.string.terms_of_use), new PSUtils.ClickSpan.OnClickListener() {
            @Override
            public void onClick() {
                Intent intent = new Intent(PS_NewCustomer.this, PS_WebView.class);
                intent.putExtra(PS_WebView.KEY_TITLE, getString(R.string.terms_of_use));
                intent.putExtra(PS_WebView.KEY_URL, TERMS_OF_USE_URL);
                startActivity(intent);
            }
        });
        
		  PSUtils.clickify(textView, getString(R.string.privacy_policy), new PSUtils.ClickSpan.OnClickListener() {
            @Override
            public void onClick() {
                Intent intent = new Intent(PS_NewCustomer.this, PS_WebView.class);
                intent.putExtra(PS_WebView.KEY_TITLE, getString(R.string.privacy_policy));
                intent.putExtra(PS_WebView.KEY_URL, PRIVACY_POLICY_URL);
                startActivity(intent);
            }
        });

        EditText nameDevice = (EditText) findViewById(R.id.editText_name_this_device);
        // The hint shows the default name that is submitted when the field is left empty.
        nameDevice.setHint(PSUtils.getDefaultDeviceName());

        Button nextButton = (Button) findViewById(R.id.button_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                EditText loginEmailEdit = (EditText)findViewById(R.id.editText_login_email);
                EditText confirmEmailEdit = (EditText)findViewById(R.id.editText_confirm_login_email);
                TextView passwordEdit = (TextView)findViewById(R.id.editText_parent_password);
                TextView confirmpasswordEdit = (TextView)findViewById(R.id.editText_confirm_parent_password);
                Spinner spinnerSecretQ = (Spinner)findViewById(R.id.spinner_select_secret_question);
                HintSpinnerAdapter secretQCombo = (HintSpinnerAdapter)spinnerSecretQ.getAdapter();
                TextView secretQEdit = (TextView)findViewById(R.id.editText_answer);
                EditText nameThisDevice = (EditText)findViewById(R.id.editText_name_this_device);

                // If any view is missing, the click does nothing.
                if (loginEmailEdit == null || confirmEmailEdit == null || passwordEdit == null || confirmpasswordEdit == null || spinnerSecretQ == null || secretQEdit == null || nameThisDevice == null)
                {
                    // a view is missing, nothing to validate
                }
                else
                {
                    // Both e-mails and both passwords are trimmed, so surrounding spaces cause no
                    // mismatch and do not count toward length. The secret answer and device name
                    // are used as typed.
                    String loginEmail = loginEmailEdit.getText().toString().trim();
                    String confirmEmail = confirmEmailEdit.getText().toString().trim();
                    String password = passwordEdit.getText().toString().trim();
                    String confirmPass = confirmpasswordEdit.getText().toString().trim();
                    // The question is taken only once the adapter's selected flag is set;
                    // otherwise it is null and fails the empty check below. getItem returns the
                    // question text, so the cast to String holds.
                    String secretQuestion = secretQCombo.isSelected() ? (String)spinnerSecretQ.getSelectedItem() : null;
                    String secretAnswer = secretQEdit.getText().toString();
                    String deviceName = nameThisDevice.getText().toString();

                    // A missing field shows that field's own label as the dialog text.
                    if (TextUtils.isEmpty(loginEmail)){
                        showInfoDialog(getString(R.string.email_address));
                        return;
                    }

                    if (TextUtils.isEmpty(confirmEmail)){
                        showInfoDialog(getString(R.string.confirm_login_email));
                        return;
                    }

                    // The trimmed addresses are compared exactly, case-sensitively.
                    if (!loginEmail.equals(confirmEmail)){
                        showInfoDialog(getString(R.string.error_msg_email_not_match));
                        return;
                    }

                    // Syntax is checked only in the e-mail login format; in other formats any
                    // matching non-empty value passes.
                    if(mPuresightAPI.CheckEmailFormat() == Constants.IG_LoginFormatEnum.IG_LOGIN_FORMAT_EMAIL.getValue()) {

                        if(!PSUtils.validateEmail(loginEmail)) {

                            showInfoDialog(getString(R.string.error_msg_email_format));
                            return;
                        }
                    }

                    if (TextUtils.isEmpty(password)){
                        showInfoDialog(getString(R.string.enter_parent_password));
                        return;
                    }

                    if (TextUtils.isEmpty(confirmPass)){
                        showInfoDialog(getString(R.string.confirm_parent_password));
                        return;
                    }

                    if (!password.equals(confirmPass)){
                        showInfoDialog(getString(R.string.error_msg_password_no_match));
                        return;
                    }

                    if (password.length() < PASSWORD_MIN_LENGTH || password.length() > PASSWORD_MAX_LENGTH) {
                        showInfoDialog(getString(R.string.error_msg_password_length) + String.format(" %d-%d ", PASSWORD_MIN_LENGTH, PASSWORD_MAX_LENGTH) + getString(R.string.error_msg_password_length_2));
                        return;
                    }

                    // An unchosen question and an empty answer both show the same
                    // empty-secret-question message.
                    if (TextUtils.isEmpty(secretQuestion)){
                        showInfoDialog(getString(R.string.error_msg_empty_secret_q));
                        return;
                    }

                    if (TextUtils.isEmpty(secretAnswer)){
                        showInfoDialog(getString(R.string.error_msg_empty_secret_q));
                        return;
                    }

                    // The answer is measured untrimmed, so spaces count: 50 characters pass, 51
                    // fail.
                    if (secretAnswer.length() > SECRET_ANSWER_MAX_LENGTH) {
                        final String errorMessage = "Secret answer must not be over "
                                + SECRET_ANSWER_MAX_LENGTH + " characters long";
                        
                        showInfoDialog(errorMessage);
                        return;
                    }

                    // An empty name is replaced by the default before the length check, so the
                    // default name is also held to the 50-character limit.
                    deviceName = TextUtils.isEmpty(deviceName) ?
                            PSUtils.getDefaultDeviceName() : deviceName;
                    if (deviceName.length() > DEVICE_NAME_MAX_LENGTH) {
                        final String errorMessage = "Device name must not be over "
                                + DEVICE_NAME_MAX_LENGTH + " characters long" ;

                        showInfoDialog(errorMessage);
                        return;
                    }

                    // Registration is asynchronous; the result comes back through regProgress or
                    // appStateChanged.
                    mPuresightAPI.registerNewUser(loginEmail, password, secretQuestion, secretAnswer, deviceName);
                    showProgressDialog();
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        mPuresightAPI.removeServiceListener(this);

    }

    @Override
    public void onResume() {
        super.onResume();

        mPuresightAPI.addServiceListener(this);

        // As on the login screen, any app state other than 0 sends the user straight to the
        // launcher.
        if(mPuresightAPI.getAppState() != 0)
            startLauncher();
    }

    private void showInfoDialog(String text){
        IG_CustomDialog editDialog = new IG_CustomDialog(this);
        editDialog.setMessage1(text);
        editDialog.show();
    }

    /**
     * Behaves like showInfoDialog; it shows the text that regProgress receives.
     */
    private void showErrorDialog(String text){
        IG_CustomDialog editDialog = new IG_CustomDialog(this);
        editDialog.setMessage1(text);
        editDialog.show();
    }

    private void showProgressDialog() {
        ProgressDialog pleaseWait = new ProgressDialog(this);

        pleaseWait.setMessage(getResources().getString(R.string.in_progress_msg));
        pleaseWait.setIndeterminate(true);
        // The dialog cannot be cancelled, so the form stays covered until a callback arrives.
        pleaseWait.setCancelable(false);
        pleaseWait.show();
        mPleaseWait = pleaseWait;
    }

    private void initQuestionsSpinner() {
        Spinner spinnerSecretQ = (Spinner) findViewById(R.id.spinner_select_secret_question);
        spinnerSecretQ.setOnItemSelectedListener(this);
        spinnerSecretQ.setAdapter(new HintSpinnerAdapter(PREDEFINED_QUESTIONS, R.string.secret_question_hint));
    }

    private void startLauncher()
    {
        Intent launcherIntent = new Intent(PS_NewCustomer.this, PS_Launcher.class);
        // With CLEAR_TOP, an existing launcher in the task is brought forward, and finish removes
        // this screen from the back stack.
        launcherIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(launcherIntent);
        finish();
    }

    @Override
    public void serviceFailedStart() {

       startLauncher();
    }

    /**
     * Any state change, whatever its value, ends this screen.
     */
    @Override
    public void appStateChanged(int state) {

        startLauncher();
    }

    /**
     * Shows the raw error string from the API; the progress code is not inspected. The null check
     * covers a callback that arrives before any submission.
     */
    @Override
    public void regProgress(int progress, String error) {

        if (mPleaseWait != null)
            mPleaseWait.dismiss();
        showErrorDialog(error);
    }

    @Override
    public void regExpired() {

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Shows a hint in the closed spinner until a drop-down row has been built, then the question
     * at the current position. The hint is not an extra item: getCount equals the number of
     * questions, so while unselected every position renders as the hint.
     */
    private class HintSpinnerAdapter extends BaseAdapter {

        private int[] stringIds;
        private int hintId;

        /**
         * Starts false and is set true only from getDropDownView. Opening the list therefore marks
         * a question as chosen even if it is closed without a pick, and the spinner's current
         * position, initially 0 (the first question), is what gets submitted.
         */
        private boolean selected;

        public HintSpinnerAdapter(int[] stringIds, int hintId) {
            this.stringIds = stringIds;
            this.hintId = hintId;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
            notifyDataSetChanged();
        }

        /**
         * Reused views are reset on every call (text, colour and appearance); two-line wrapping
         * lets long questions show in full.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null) {
                convertView = mInflater.inflate(android.R.layout.simple_spinner_item, null);
            }

            TextView textView = (TextView) convertView;
            textView.setSingleLine(false);
            textView.setMaxLines(2);

            // The hint is drawn in the e-mail field's hint colour so it reads as a placeholder.
            if (!selected) {
                textView.setText(getString(hintId));
                textView.setTextColor(mLoginEmail.getHintTextColors());
            } else {
                textView.setText(getString(stringIds[position]));
                // The single-argument setTextAppearance exists only from API 23; older versions
                // need the overload that takes a Context.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)  {
                    textView.setTextAppearance(android.R.style.TextAppearance_Small);
                } else {
                    textView.setTextAppearance(PS_NewCustomer.this, android.R.style.TextAppearance_Small);
                }
                textView.setTextColor(mLoginEmail.getTextColors());
            }
            return convertView;
        }

        /**
         * Returns the localized question text, which the Next handler submits as the secret
         * question.
         */
        public Object getItem(int position) {
            return getString(stringIds[position]);
        }

        public int getCount() {
            return stringIds.length;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Drop-down rows always show real questions. Building one calls setSelected(true), whose
         * notifyDataSetChanged makes the closed spinner redraw with a question instead of the
         * hint.
         */
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if(convertView == null) {
                convertView = mInflater.inflate(android.R.layout.simple_spinner_dropdown_item, null);
            }

            TextView textView = (TextView) convertView;
            textView.setSingleLine(false);
            textView.setMaxLines(2);

            textView.setText(getString(stringIds[position]));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)  {
                textView.setTextAppearance(android.R.style.TextAppearance_Small);
            } else {
                textView.setTextAppearance(PS_NewCustomer.this, android.R.style.TextAppearance_Small);
            }
            textView.setTextColor(mLoginEmail.getTextColors());

            setSelected(true);
            return convertView;
        }
    }
}
