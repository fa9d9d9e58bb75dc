/*
 * Asks the system for VPN consent, then starts the profile from VpnProfileHelper through
 * VpnMonitor's service. onClickOK builds a Bundle via startVpnProfile and passes it to
 * prepareVpnService. That either launches the system consent dialog or calls onActivityResult
 * directly. onActivityResult connects and moves to PS_Launcher, or shows an error.
 * mWaitingForResult marks a pending consent dialog and survives recreation, while mProfileInfo
 * carries the Bundle between these steps. A broadcast with action finish_activity closes the
 * activity.
 */
package org.strongswan.android.puresight;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.strongswan.android.R;
import org.strongswan.android.SelectLanguage.SelectLanguageHelper;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnType;
import org.strongswan.android.utils.VpnMonitor;
import org.strongswan.android.utils.VpnProfileHelper;

public class VpnControllActivity extends AppCompatActivity
{
	public final static String TAG = "PS_VpnControllActivity";
	
    public final static String START_PROFILE = "org.strongswan.android.action.START_PROFILE";
	
	private final static String PROFILE_NAME = "PROFILE_NAME";
	private final static String PROFILE_RECONNECT = "RECONNECT";
	private final static String PROFILE_REQUIRES_PASSWORD = "REQUIRES_PASSWORD";

	/**
	 * Instance-state key under which mWaitingForResult is saved and restored.
	 */
	private final static String WAITING_FOR_RESULT = "WAITING_FOR_RESULT";

	/**
	 * Set from launching the consent dialog until onActivityResult runs. Because it is restored
	 * after recreation, prepareVpnService will not open a second dialog meanwhile.
	 */
	private boolean mWaitingForResult;
	
    private BroadcastReceiver mBroadcastReciever;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		SelectLanguageHelper.setContextLang(getBaseContext());
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (savedInstanceState != null)
		{
			mWaitingForResult = savedInstanceState.getBoolean(WAITING_FOR_RESULT, false);
		}
		
		VpnMonitor.getInstance();
		
		setContentView(R.layout.ig_install_vpn_exp_activity);

		((ImageView) findViewById(R.id.imageView_logo)).setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.headerbgcolor));

		// The receiver unregisters itself and nulls the field before finishing, so onDestroy does
		// not unregister it again. Unregistering an unregistered receiver throws
		// IllegalArgumentException.
		this.mBroadcastReciever = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				if(mBroadcastReciever!=null)
					unregisterReceiver(mBroadcastReciever);
				mBroadcastReciever = null;
				finish();
				return;
			}

		};
		
        // Listens for the action "finish_activity" from creation until that broadcast arrives or
        // onDestroy runs.
        registerReceiver(mBroadcastReciever, new IntentFilter("finish_activity"));
	};

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putBoolean(WAITING_FOR_RESULT, mWaitingForResult);
	}
	
	@Override
	protected void onDestroy(){
		// The field is null when the receiver has already unregistered itself in onReceive.
		if(this.mBroadcastReciever!=null)
				unregisterReceiver(mBroadcastReciever);
		super.onDestroy();
	}

	/**
	 * Request code that onActivityResult matches to tell the consent result apart from others.
	 */
	private static final int PREPARE_VPN_SERVICE = 10;
	
	/**
	 * Tag of a fragment that startVpnProfile removes before connecting.
	 */
	private static final String DIALOG_TAG = "Dialog";
	
    protected void prepareVpnService(Bundle profileInfo)
    {
		// While a dialog is pending, the newest Bundle replaces mProfileInfo and is the one used
		// when the result arrives.
		if (mWaitingForResult)
    	{	// waiting for a previous user dialog, check result not now, but in onActivityResult()
			mProfileInfo = profileInfo;
        	return;
    	} else
    	 {
    		 Intent intent = null;
        	 try
        	 {
         		// Returns null when the app already holds VPN consent, otherwise an Intent for the
         		// system dialog. IllegalStateException maps to the lockdown message and
         		// NullPointerException to the general message. Both return with mWaitingForResult
         		// still false.
         		intent = VpnService.prepare(getApplicationContext());
         	 }
        	 catch (IllegalStateException ex)
        	 {
 				PSUtils.logException(TAG, "prepareVpnService: ", ex);
        		showVpnErrorMessage(R.string.vpn_not_supported_during_lockdown);
     			return;
        	 }
        	 catch (NullPointerException ex)
        	 {
 				PSUtils.logException(TAG, "prepareVpnService: ", ex);
        		 showVpnErrorMessage(R.string.vpn_not_supported);
 				return ;
        	 }
        	 // Stored only once prepare has succeeded, so onActivityResult connects with this
        	 // Bundle.
        	 mProfileInfo = profileInfo;
        	 if (intent != null)
        	 {// need to display a system dialog requesting VPN connections
         		// Set before starting the dialog so that a call arriving meanwhile is held back
         		// rather than opening another one.
         		mWaitingForResult = true;
         		
        		 try
        		 {// normally RESULT_OK or RESULT_CANCELED
         			startActivityForResult(intent, PREPARE_VPN_SERVICE);
        		 }  catch (ActivityNotFoundException ex)
        		 {
      				PSUtils.logException(TAG, "prepareVpnService: ", ex);
        			showVpnErrorMessage(R.string.vpn_not_supported);
        			// Cleared so a later attempt can try the dialog again.
        			mWaitingForResult = false;
        		 }
        	 }
        	 else
        	// can continue on with VPN profile startup
           	 {
        		 // No consent is needed, so the code reuses onActivityResult with RESULT_OK and
        		 // connects through the same path as after the dialog.
        		 onActivityResult(PREPARE_VPN_SERVICE, RESULT_OK, null);
            	// continue execution in onActivityResult() below
        	 }
    	}
    }	
    
	public void onClickOK(View v)
	{   
        VpnProfile vpnProfile = VpnProfileHelper.getProfile();
   		startVpnProfile(vpnProfile) ;
	}
	
	/**
	 * Static, so it is shared by all instances. It holds elapsedRealtime milliseconds at the last
	 * onResume and is 0 until the first resume.
	 */
	private static long mLastOpenClock = 0;
	@Override
	protected void onResume()
	{
		super.onResume();
		mLastOpenClock = SystemClock.elapsedRealtime();
	}
	
    public static long getLastOpenClock()
    {
		return mLastOpenClock;
	}

	private Bundle mProfileInfo;

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	// Cleared whatever the result, so a new prepare can proceed.
    	if (requestCode == PREPARE_VPN_SERVICE) {
            // confirmation dialog shown if VPN not already confirmed
   		 	mWaitingForResult = false;
    		
            // Connects only when consent was given and a Bundle came from prepareVpnService. A
            // missing Bundle is treated like a refusal.
            if (resultCode == RESULT_OK && mProfileInfo != null)
            {
            	// start VPN profile
		        VpnMonitor vpnMonitor = VpnMonitor.getInstance();

		        vpnMonitor.getService().connect(mProfileInfo, true);
		        
    	        startLauncher();
            }
            else
            {
                FragmentManager fm = getSupportFragmentManager();
                // Once the fragment manager's state is saved, the error dialog is skipped rather
                // than shown.
                if(fm.isStateSaved()){
                	return;
                }
            	
            	showVpnErrorMessage(R.string.vpn_not_supported_no_permission);
            }
        } else {
            // Other request codes go to the default handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
	}

	public void startVpnProfile(VpnProfile vpnProfile)
	{
		Bundle profileInfo = new Bundle();
		// The service reads these keys: "_uuid", "username", "password", the password-required
		// flag and the name.
		profileInfo.putString("_uuid", vpnProfile.getUUID().toString());
		profileInfo.putString("username", vpnProfile.getUsername());
		profileInfo.putString("password", vpnProfile.getPassword());
		profileInfo.putBoolean(PROFILE_REQUIRES_PASSWORD,
				vpnProfile.getVpnType().has(VpnType.VpnTypeFeature.USER_PASS));
		profileInfo.putString(PROFILE_NAME, vpnProfile.getName());
		removeFragmentByTag(DIALOG_TAG);

		// The reconnect flag is set only when a VPN is already connected. For example, if the
		// running profile's UUID equals this one, the flag is true; for another profile it is
		// false.
		if (VpnMonitor.getInstance().isVpnConnected())
		{
			boolean isReconnect = VpnMonitor.getInstance().getService().getProfile().getUUID().equals(vpnProfile.getUUID());
			profileInfo.putBoolean(PROFILE_RECONNECT, isReconnect);
		}
		prepareVpnService(profileInfo);
	}
	
	public void removeFragmentByTag(String tag)
	{
		FragmentManager fm = getSupportFragmentManager();
		Fragment profileSelectionFragment = fm.findFragmentByTag(tag);
		if (profileSelectionFragment != null)
		{
			FragmentTransaction fragmentTransaction = fm.beginTransaction();
			fragmentTransaction.remove(profileSelectionFragment);
			fragmentTransaction.commit();
		}
	}

    private void startLauncher()
    {
        // Reports an app state code to PuresightAPI before switching to PS_Launcher.
        PuresightAPI.getInstance(getApplicationContext()).changeAppState(103);
        
        Intent intent = new Intent(this, PS_Launcher.class);
        startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }
    
	/**
	 * Takes the message text from messageId and always uses vpn_not_supported_title as the title.
	 */
	private void showVpnErrorMessage(int messageId) 
	{
		IG_DialogCreator.showMessageDialog(
				this,
				getResources().getText(messageId).toString(),
				getResources().getText(R.string.vpn_not_supported_title).toString());
	}
}
