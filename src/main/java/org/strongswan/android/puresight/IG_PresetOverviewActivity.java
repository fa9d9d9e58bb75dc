/*
 * Shows the preset protection policy for a new child profile and lets the parent continue to
 * login. onCreate reads age, gender and name from the intent, fetches the policy description over
 * HTTPS into mData, and then updateToData adds one IG_PresetItemView per item to the list. The
 * Next button calls loginUser, and results arrive through the PuresightAPIListener callbacks. The
 * listener is added in onResume and removed in onDestroy or when the app state becomes 4. A
 * "finish_activity" broadcast closes the screen.
 */
package org.strongswan.android.puresight;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.strongswan.android.R;
import org.strongswan.android.SelectLanguage.SelectLanguageHelper;
import org.xmlpull.v1.XmlPullParserException;

public class IG_PresetOverviewActivity extends Activity implements PuresightAPIListener{

    private static final String TAG = "PS_PresetOverviewAct";
    private LinearLayout mList;
	private IG_PolicySummaryResponseEntity mData = new IG_PolicySummaryResponseEntity();
	private IG_FontedTextView  mFooter;
	private PuresightAPI mPuresightAPI;
	IG_CustomDialog 	mCustomizeDialog;
	private ProgressBar	 mNextLoadingIndicator;
	private	String 	mProfileName;

    private BroadcastReceiver mBroadcastReciever = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SelectLanguageHelper.setContextLang(getBaseContext());

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_protection_preset_overview);
        mPuresightAPI = PuresightAPI.getInstance(this);

        // These defaults apply only when the intent has no extras. With extras, each value comes
        // from its key and is null when that key is missing.
        String   age = Constants.s_defaultProfileAge;
        String   gender = "2";
        Bundle extras = getIntent().getExtras();

		// Looked up before GetPolicyDesc, because that method shows and hides this indicator.
		mNextLoadingIndicator = (ProgressBar) findViewById(R.id.next_loading_indication);
		mNextLoadingIndicator.setVisibility(View.VISIBLE);
        if (extras != null) {
        age= extras.getString(Intent.EXTRA_TEXT);
        gender = extras.getString("PROFILE_GENDER");
		mProfileName = extras.getString("PROFILE_NAME");
		}

		// Any failure here is only logged; examples are a null or non-numeric gender reaching
		// parseInt, or a JSON error. The screen is then built from whatever mData holds, which may
		// include items left in the shared static list by an earlier fetch.
		try {
			GetPolicyDesc(age, gender,mProfileName);
		} catch(Exception ex) {
			PSUtils.logException(TAG,"onCreate: GetPolicyDesc terminated with error",ex);
		}

        // These views are found after the fetch but before updateToData, which writes into them.
        mFooter = (IG_FontedTextView) findViewById(R.id.preset_footer);
        mList = (LinearLayout)findViewById(R.id.preset_list);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            LayoutTransition lt = new LayoutTransition();

            lt.enableTransitionType(LayoutTransition.CHANGING);

            lt.disableTransitionType(LayoutTransition.APPEARING   );
            lt.disableTransitionType(LayoutTransition.DISAPPEARING);
            lt.disableTransitionType(LayoutTransition.CHANGE_APPEARING);
            lt.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);

            mList.setLayoutTransition(lt);
        }

        mBroadcastReciever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unregistering inside onReceive and then nulling the field keeps onDestroy from
                // unregistering the same receiver a second time.
                if (null != mBroadcastReciever) {
                    unregisterReceiver(mBroadcastReciever);
                }
                mBroadcastReciever = null;
                IG_PresetOverviewActivity.this.finish();
            }
        };
        registerReceiver(mBroadcastReciever,new IntentFilter("finish_activity"));

        updateToData();
    }
			/**
			 * Returns true only when the reply's status maps to eSuccess. A JSONException in the summary,
			 * its title or its item list propagates to the caller.
			 */
			public  boolean GetPolicyDesc(String age, String gender,String profileName) throws XmlPullParserException, JSONException, IOException {
				// The same language_id string is sent as text here, while onNextButtonClick parses
				// it as an int.
				String localLanguStr = getApplicationContext().getString(R.string.language_id);
				JSONObject currJsonObject = new JSONObject();
				currJsonObject.put("productId", mPuresightAPI.GetBrandId());
				currJsonObject.put("age", age);
				currJsonObject.put("language", localLanguStr);
				currJsonObject.put("gender", Integer.parseInt(gender));
				String jsonUrlStr = currJsonObject.toString();
				mNextLoadingIndicator.setVisibility(View.VISIBLE);

				// Locale.US keeps %d in ASCII digits whatever the device language is.
				String  urlStr = String
						.format(Locale.US,
								"https://e%dparentappapi.vendor.example/cgi-bin/ParrentAppAPI/GetPolicyDesc.py?data=%s",
								Constants.s_dReqDomainId, jsonUrlStr);
				IG_HttpRequest ig_HttpRequest = new IG_HttpRequest();
				boolean result = ig_HttpRequest.sendRequestBack(urlStr,null);
				String response =  ig_HttpRequest.getResponse();
				mNextLoadingIndicator.setVisibility(View.GONE);
				if (result	&& response != null) {
					// The reply is parsed twice: first through IG_ParseRequestResponse for the
					// JSON status, where only status 0 maps to eSuccess, then again below for the
					// summary.
					IG_ParseRequestResponse requestResp = new IG_ParseRequestResponse(
							response, Constants.eJsonRequest);
					int requestStatus = requestResp.getRequestStatus();
					if (requestStatus == Constants.eSuccess) {

						// The list is cleared only once success is known, so a failed request
						// leaves the previous items in place.
						mData.clearPolicyItems();
// Get JSON
						JSONObject json = new JSONObject(response);

						JSONObject mPolicySummery = json.getJSONObject("policySummery");


						String title = mPolicySummery.getString("title");

						mData.setTitle(title);
						JSONArray  mPolicyItems = mPolicySummery.getJSONArray("policyItems");
							// A JSONException for one item is logged and that item is skipped; the
							// remaining items are still added.
							for(int i=0;i<mPolicyItems.length();i++){
								try{
									JSONObject  mPolicyItem = mPolicyItems.getJSONObject(i);
									String desc = mPolicyItem.getString("desc");
									String footer = mPolicyItem.getString("footer");
									String itemTitle = mPolicyItem.getString("title");
									int id = mPolicyItem.getInt("id");


									IG_PolicyItemResponseEntity post = new IG_PolicyItemResponseEntity(IG_ChildContentScreen.fromKey(id), desc, footer, itemTitle);
									mData.addPolicyItem(post);

								}catch (final JSONException e) {
									PSUtils.logException(TAG,"GetPolicyDesc: failed to get policy item #="
											+ i, e);
								}

							}
						return true;

					}
				}

				return false;
			}

			@Override
			public void onDestroy() {
				try {
			        // mBroadcastReciever is already null here if the broadcast has unregistered
			        // it. An exception from either call is logged, so super.onDestroy still runs.
			        if (null != mBroadcastReciever)
			        unregisterReceiver(mBroadcastReciever);
					mBroadcastReciever = null;
					mPuresightAPI.removeServiceListener(this);
				}catch (Exception ex)  {
					PSUtils.logException(TAG,"onDestroy: Receiver mBroadcastReciever unregisterReceiver",ex);
				}
				super.onDestroy();
			}

    private void updateToData() {
        if (mData == null) {
            return;
        }

        mFooter.setText(mData.getFooter());

        // Starts at 1 so that items go after the child already at position 0 of preset_list, in
        // the order the list returns them.
        int index = 1;

        for (IG_PolicyItemResponseEntity ritem: mData.getPolicyItems()) {
            IG_PresetItemView item = new IG_PresetItemView(this.getApplicationContext());
            item.setData(ritem,mProfileName);
            mList.addView(item, index);
            index++;
        }
        IG_FontedTextView title = (IG_FontedTextView)this.findViewById(R.id.preset_title);
        title.setText(mData.getTitle());
    }
	@Override
	public void onResume() {
		super.onResume();
		mPuresightAPI.addServiceListener(this);

		}
	public void onNextButtonClick(View v) {
		mNextLoadingIndicator.setVisibility(View.VISIBLE);
		// language_id must hold an integer, or parseInt throws NumberFormatException.
		int languageId = Integer.parseInt(this.getString(R.string.language_id));
		mPuresightAPI.loginUser(Constants.mInstallAccount,
				Constants.mInstallPassword, Constants.mInstallDeviceName,
				languageId);
	}

		@Override
	public void serviceFailedStart() {
			startLauncher();
	}

		@Override
	public void appStateChanged(int state) {
			// Reads the state from mPuresightAPI rather than from the state argument. State 4 only
			// detaches the listener and stays on this screen; any other state goes to PS_Launcher.
			int appState = mPuresightAPI.getAppState();
		switch (appState) {
		case 4:
						mPuresightAPI.removeServiceListener(this);
			break;
		default:
			startLauncher();
						break;
					}
				}

		private void startLauncher() {
		// FLAG_ACTIVITY_CLEAR_TOP brings an existing PS_Launcher forward and removes the
		// activities above it, and finish also closes this one.
		Intent mainIntent = new Intent(this, PS_Launcher.class);
		mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(mainIntent);
		finish();
	}

			@Override
			public void regExpired() {
			}

			@Override
	public void regProgress(int msg, String phaseStr) {

		String error = mPuresightAPI.getErrorMessageFromProgress(msg,
				phaseStr,this);
		// Hides the indicator shown by onNextButtonClick before any dialog opens.
		mNextLoadingIndicator.setVisibility(View.GONE);
		 // For an expired account, the error and code are stored in PS_Config and shown in the
		 // custom dialog. Any other code gets the plain error dialog.
		 if (msg == Constants.eExpired) {
			PS_Config config = PS_Config.getInstance();
			config.errMsg(error);
			config.code(msg);
			 mCustomizeDialog = new IG_CustomDialog(IG_PresetOverviewActivity.this);
			mCustomizeDialog.setMessage1(error);
			 mCustomizeDialog.setMessage2("");
			 mCustomizeDialog.show();
		} else {
			IG_DialogCreator.showErrorDialog(IG_PresetOverviewActivity.this, error);

		}


	}
}
