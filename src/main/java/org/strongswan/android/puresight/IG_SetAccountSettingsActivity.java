/*
 * Account settings screen: it fills a secret question spinner and the password, answer and device
 * name fields, and listens to PuresightAPI while visible. Its listener is added in onResume and
 * removed in onPause. A non-zero app state on resume, a failed service start or any app state
 * change sends the user to PS_Launcher and closes this screen. Progress events only matter when
 * they report an expired account, which shows a dialog.
 */
package org.strongswan.android.puresight;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.core.content.ContextCompat;

import org.strongswan.android.R;
import org.strongswan.android.SelectLanguage.SelectLanguageHelper;


public class IG_SetAccountSettingsActivity extends Activity implements PuresightAPIListener
{
    private static final String TAG = "PS_SetAccountSettingsActivity";


    private PuresightAPI mPuresightAPI;
    private IG_CustomDialog mCustomizeDialog;
    private EditText mPasswordView;
    private EditText mConfirmPasswordView;
    private EditText mAnswerView;
    private EditText mDeviceNameView;

    private Spinner m_spinner;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Applies the chosen language to the base context before the layout is inflated, so the
        // strings load in that language.
        SelectLanguageHelper.setContextLang(getBaseContext()) ;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ig_set_account_settings_activity);

        ImageView imView  = (ImageView)this.findViewById(R.id.imageView_logo);
        imView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.headerbgcolor));

        mPuresightAPI = PuresightAPI.getInstance(this);

        m_spinner = (Spinner)findViewById(R.id.spinner_secretQuestion);
        // The spinner choices come from a string array resource, with a multi-line layout for the
        // drop-down rows.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,R.array.questios_array,  android.R.layout.simple_spinner_item);
        // Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(R.layout.multiline_spinner_dropdown_item);
        // Apply the adapter to the spinner
        m_spinner.setAdapter(adapter);

        mPasswordView        = (EditText)findViewById(R.id.editText_password);
        mPasswordView.setPadding(10,0,10,0);
        mConfirmPasswordView = (EditText)findViewById(R.id.editText_confirmPassword);
        mConfirmPasswordView.setPadding(10,0,10,0);
        mDeviceNameView      = (EditText)findViewById(R.id.editText_deviceName);
        mDeviceNameView.setPadding(10,0,10,0);
        mAnswerView      = (EditText)findViewById(R.id.editText_secretQuestionAnswer);
        mAnswerView.setPadding(10,0,10,0);

        // The device name from PSUtils is shown as a hint only, so the field itself stays empty
        // until the user types.
        mDeviceNameView.setHint(PSUtils.getDeviceName());

        if(getIntent().getExtras() == null)
        {
        }
    }

    @Override
    public void onPause() {
        // Paired with addServiceListener in onResume so callbacks stop while the screen is hidden.
        super.onPause();
        // Remove ourselves from the update check
        mPuresightAPI.removeServiceListener(this);
    }


    @Override
    public void onResume() {
        super.onResume();

        // Register in the update check
        mPuresightAPI.addServiceListener(this);

        // Any app state other than 0 leaves this screen at once; the listener is added first so a
        // change during the check is still delivered.
        if(mPuresightAPI.getAppState() != 0){
            startLauncher();
        }

    }


    @Override
    public void serviceFailedStart(){

        startLauncher();
    }

    @Override
    public void appStateChanged(int state){
        startLauncher();
    }

    /**
     * CLEAR_TOP removes activities above an existing PS_Launcher in the task, and finish() closes
     * this one so back does not return here.
     */
    private void startLauncher() {

        Intent mainIntent = new Intent(IG_SetAccountSettingsActivity.this, PS_Launcher.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainIntent);
        finish();
    }


    //___________________________________________________________________________________________
    //	Function-Name - regProgress
    //  Return Value: none
    //  Input Parameters:
    //		regProgressStep - the current registration progress step
    //		  event_data    - an event data of the current process status
    //___________________________________________________________________________________________
    //
    //  shows an error dialog when the progress step reports an expired licence.
    //___________________________________________________________________________________________

    @Override
    public void regProgress( int regProgressStep,  String event_data)
    {
        String message = mPuresightAPI.getErrorMessageFromProgress(regProgressStep, event_data, this);
        // The message is computed for every step, but only an expired account stores it in
        // PS_Config and shows a dialog. Other steps are ignored.
        if (regProgressStep == Constants.eExpired )
        {
            PS_Config puresightConfig = PS_Config.getInstance();

            puresightConfig.errMsg(message);
            puresightConfig.code(regProgressStep);

            // A new dialog is created for each expired event and kept in mCustomizeDialog,
            // replacing any earlier reference.
            mCustomizeDialog = new IG_CustomDialog(IG_SetAccountSettingsActivity.this);
            mCustomizeDialog.setMessage1(message);
            mCustomizeDialog.setMessage2("");
            mCustomizeDialog.show();
        }
    }

    @Override
    public void regExpired(){}




}
