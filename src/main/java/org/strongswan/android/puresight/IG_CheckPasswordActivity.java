/*
 * Parent password screen: it checks the password against the server and, on success, moves on to
 * the children list; if the app state is already non-zero, it goes straight to the launcher.
 * onCheckPassword validates the input and starts ValidatePaswordTask. Its doInBackground builds a
 * GET request, sends it through IG_HttpRequest, parses the status and, in INSTALL mode, stores the
 * returned token through AuthTokenManager. onPostExecute maps the result to navigation or an error
 * dialog. A non-null mPaswordValidTask marks a check in flight and blocks repeated taps.
 */
package org.strongswan.android.puresight;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Locale;

import org.strongswan.android.R;
import org.strongswan.android.SelectLanguage.SelectLanguageHelper;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A login screen that offers login via email/password.
 */
public class IG_CheckPasswordActivity extends Activity
{
	/**
	 * Non-null from the tap until onPostExecute or onCancelled resets it, except on the
	 * install-success path, where the activity finishes instead.
	 */
	private ValidatePaswordTask mPaswordValidTask;
	private PuresightAPI mPuresightAPI;
	
	private static enum ActivityAction
	{
		INSTALL, UNINSTALL
	}
	
	private static final String TAG = "PS_CheckPasswordActivity";
	private static final int    REQ_ACTIVATE_DEVICE_ADMIN = 100;		

	private IG_FontedEditText mEmailView;
	private IG_FontedEditText mPasswordView;
	private ProgressBar mLoadingIndicator;
	private ActivityAction mActivityAction = ActivityAction.INSTALL;
	private IG_CheckPasswordActivity mHostingObj = this;
	
	/**
	 * Taken from Intent.EXTRA_TEXT; with no extras it stays null, and String.valueOf then sends
	 * the text "null" as the email parameter.
	 */
	private String mAccount;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		
		super.onCreate(savedInstanceState);
		
		// Runs before setContentView so that the layout's strings inflate in the selected
		// language.
		SelectLanguageHelper.setContextLang( getBaseContext() );// activate cur loc lang

		requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView( R.layout.ig_check_password_activity );		
		
		mPuresightAPI = PuresightAPI.getInstance( this );
		mEmailView    = (IG_FontedEditText)findViewById( R.id.sign_in_user_EditText );
		mPasswordView = (IG_FontedEditText)findViewById( R.id.editText_authentication );
		mEmailView.setPadding( 10, 0, 10, 0 );
		mPasswordView.setPadding( 10, 0, 10, 0 );
		mEmailView.setText(mPuresightAPI.GetConfigData("account","accountLogin"));

		mLoadingIndicator = (ProgressBar)findViewById( R.id.next_loading_indication );
		mPaswordValidTask = null;
		
		Bundle extras = getIntent().getExtras();
		if( extras != null )
		{
			mAccount = extras.getString( Intent.EXTRA_TEXT );
		}
		


	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Any non-zero app state redirects to the launcher and finishes this screen, so coming
		// back to it after setup skips the password check.
		if( mActivityAction == ActivityAction.INSTALL )
		{
			final int appState = mPuresightAPI.getAppState();
			// Any state other than 0 means the app is already set up
			if (appState != 0)
				startLauncher();
		}		
	}

	public void onCheckPassword( View view )
	{
		if (mPaswordValidTask != null)
		{
			return;
		}		
	    
		String password = mPasswordView.getText().toString();
		// An empty password shows a dialog without starting a request or setting the task field.
		if ( password.isEmpty() )
		{
			IG_DialogCreator.showErrorDialog( this, getResources().getString( R.string.enter_parent_password ));
			return;
		}
		
		// Init and execute the background task.
		mPaswordValidTask = new ValidatePaswordTask(PSUtils.getDeviceName(), mAccount, password);
		mPaswordValidTask.execute();		
	}	
	/**
	 * Both this callback and appStateChanged go to the launcher whatever their arguments.
	 */
	public void serviceFailedStart( )
	{
		startLauncher();
	}
	public void appStateChanged( int appState)
	{		
		startLauncher();
	}
	/**
	 * An expired account is also stored in PS_Config and shown in the custom dialog. Every other
	 * status gets the plain error dialog.
	 */
	public void regProgress( int status, String message )
	{
		final String errorMessage = mPuresightAPI.getErrorMessageFromProgress( status, message, this );

		// Only an expired status is written into PS_Config before display; the message text is
		// resolved once and used by both branches.
		if (status == Constants.eExpired) 
		{
			final PS_Config config = PS_Config.getInstance();
			config.errMsg(errorMessage);
			config.code( status );
			IG_CustomDialog customDialog = new IG_CustomDialog( this );
			customDialog.setMessage1( errorMessage );
			customDialog.setMessage2( "" );
			customDialog.show();
		}
		else
		{
			showErrorDialog( errorMessage );
		}
	}
	public void regExpired( )
	{
	}	
	private void showErrorDialog(String errorMessage)
	{
		IG_DialogCreator.showErrorDialog( this, errorMessage );
	}
	
	private void startLauncher() 
	{
		Intent launcher = new Intent( this, PS_Launcher.class );
		// CLEAR_TOP reuses an existing launcher instance and drops the activities above it, and
		// finish() keeps this screen out of the back stack.
		launcher.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		startActivity( launcher );		
	    finish();
	}
	/**
	 * Represents an asynchronous login task used to authenticate
	 * the user.
	 */
	public class ValidatePaswordTask extends AsyncTask<Void, Void, Integer> {
		
		private String mAccount;
		private String mPassword;
		private String mDeviceName;
		private String mErrorText;
		/**
		 * Captures the device name, account and password at tap time, so later edits to the fields
		 * do not affect this request.
		 */
		protected ValidatePaswordTask(String deviceName, String accountName, String password)
		{
			mDeviceName = deviceName;
			mAccount  = accountName;
			mPassword = password;
		}
		
		@Override
		protected void onPreExecute() 
		{
			mLoadingIndicator.setVisibility(View.VISIBLE);
		}

		// Returns the request status: eSuccess, eTimeout on HTTP failure, eInternal on internal error.
		@Override
		protected Integer doInBackground(Void... params) 
		{
			try 
			{
				// Locale.US keeps the %d digits ASCII; the account is URL-encoded, '+' in the
				// encrypted password becomes %2B so it is not read as a space, line breaks are
				// stripped from the Base64 device name, and install=1 is appended only in INSTALL
				// mode.
				String getRequest = String.format(Locale.US,
						"https://e%dupp.filter-service.example/cgi-bin/CheckAccountPassword.py?admPass=%s&email=%s&password=%s&productId=%s&deviceType=0&accountId=%d&deviceName=%s%s",
						Constants.s_dReqDomainId,
						"ADMIN_PASSWORD_PLACEHOLDER",
						URLEncoder.encode(String.valueOf(mAccount), "UTF-8"),
						mPuresightAPI.GetEncryptedPassword(mPassword).replace("+", "%2B"),
						mPuresightAPI.GetBrandId(),
						mPuresightAPI.getAccount(),
						PSUtils.encodeBase64(mDeviceName).replaceAll("\\r\\n|\\r|\\n", ""),
						((mActivityAction == ActivityAction.INSTALL) ? "&install=1" : ""));
				
				IG_HttpRequest httpRequest = new IG_HttpRequest(false);
				boolean sendRequestOk  = httpRequest.sendRequest(getRequest, false, null);
				
				String stringResponse = httpRequest.getResponse();
				// A send failure and a missing response both report eTimeout, so onPostExecute
				// shows the connection-timeout text for either.
				if ((sendRequestOk == false) || (stringResponse == null))
				{
					return Constants.eTimeout;
				}

				IG_ParseRequestResponse parser = new IG_ParseRequestResponse(stringResponse);
				int requestStatus = parser.getRequestStatus();
				if (requestStatus != Constants.eSuccess) 
				{
					// mErrorText is written here on the worker thread and read in onPostExecute's
					// default branch for this same status.
					mErrorText = mPuresightAPI.getErrorMessageFromProgress( requestStatus, parser.getRequestStatusStr(), getApplicationContext());
					return requestStatus;
				}	

				if ((mActivityAction == ActivityAction.INSTALL) )
				{
					// A successful install response must carry the token attribute in
					// CGI_MESSAGES; without it the result becomes eInternal even though the server
					// reported success.
					final String OTP = parser.getResponseAttributeValue( "CGI_MESSAGES", "token", null );
					if( (OTP == null) || (OTP.isEmpty()) )
					{
						PSUtils.logError	( TAG, "doInBackground: OTP NOT FOUND IN RESPONSE MESSAGE (CheckAccountPassword.py)!!!" );						
						return Constants.eInternal;
					}
					AuthTokenManager.getInstance().saveAuthOTP( OTP );					
				}
				return requestStatus;
			}
			catch (IOException | XmlPullParserException e) 
			{
				// I/O and XML parse failures are logged and fall through to the eInternal return
				// below.
				PSUtils.logException( TAG, "CHECK PASSWORD doInBackground failed", e);		
			}			
			return Constants.eInternal;
		}

		@Override
		protected void onPostExecute(final Integer success) {
			// Any value other than success, connection failure and internal error is a server
			// status shown through mErrorText. A server status of eTimeout or eInternal therefore
			// shows the local message instead of the server text.
			switch( success )
			{
			case Constants.eSuccess:
			{				
				// Proceed with the app installation/uninstallation
				Constants.mInstallPassword   = mPassword;
				Constants.mInstallDeviceName = mDeviceName;
				Constants.mInstallAccount    = mAccount;

				if( mActivityAction == ActivityAction.INSTALL )
				{
					// The early return skips the reset at the end because the activity is
					// finishing; the non-install success case breaks instead and only resets.
					startActivity(new Intent(getApplicationContext(), IG_ChildrenListActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
					finish();
					return;
				} 
				
				break;
			}
			case Constants.eTimeout:
				showErrorDialog(getApplicationContext().getString( R.string.error_connection_timeout ) );
				break;
			case Constants.eInternal:
				showErrorDialog( "Internal error !!" );
				break;
			default:
				showErrorDialog(mErrorText);
				break;
			}
			// Clearing the field lets the user try again after an error dialog.
			mPaswordValidTask = null;
			mLoadingIndicator.setVisibility(View.GONE);
		}

		@Override
		protected void onCancelled() {
			// Cancellation resets the same state as completion, so a cancelled task does not block
			// later taps.
			mPaswordValidTask = null;
			mLoadingIndicator.setVisibility(View.GONE);
		}
		
	}	
}
