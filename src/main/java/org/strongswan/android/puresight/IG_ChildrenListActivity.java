package org.strongswan.android.puresight;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.strongswan.android.R;
import org.strongswan.android.SelectLanguage.SelectLanguageHelper;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Lists the account's child profiles fetched from the server. An empty result sends the user to
 * IG_AddProtectionActivity instead.
 */
public class IG_ChildrenListActivity extends Activity {

	private static final String TAG = "PS_ChildrenListActivity";

	private LayoutInflater mLayoutInflater;

	/**
	 * These start as empty arrays so they are never null before the first fetch completes.
	 * doInBackground replaces all five together with arrays of the same length.
	 */
	private String[] mItemNames = new String[0];
	private String[] mImgIds = new String[0];
	private String[] mProfileIds = new String[0];
	private int[] mProfileAges = new int[0];
	private int[] mProfileGenders = new int[0];
	private IG_ChildrenListActivity mHostingActivity = null;
	private ProgressBar mLoadingIndicator;
	private ListView mChildrenList;
	private PuresightAPI mPuresightAPI;
	private int mNumOfChilds;
	/**
	 * This is cleared after the first header is added. The list is reloaded on every resume, and a
	 * second addHeaderView would add another header.
	 */
	private boolean mAddHeader = true;
	private GetChildrenListTask mChildrenListTask = null;
	private BroadcastReceiver mBroadcastReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SelectLanguageHelper.setContextLang(getBaseContext());

		// remove the title
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.ig_childs_list);
		mPuresightAPI = PuresightAPI.getInstance(this);

		mHostingActivity = this;

		mLoadingIndicator = (ProgressBar) findViewById(R.id.next_loading_indication);
		mChildrenList = (ListView) findViewById(R.id.childsList);

		// register listener
		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The receiver unregisters itself and clears the field, so onDestroy does not
				// unregister it a second time, which would throw IllegalArgumentException.
				if (mBroadcastReceiver != null) {
					unregisterReceiver(mBroadcastReceiver);
				}
				mBroadcastReceiver = null;
				finish();
			}
		};
		// Any broadcast with the action "finish_activity" closes this screen.
		registerReceiver(mBroadcastReceiver, new IntentFilter("finish_activity"));

		// fetch the children list from the server
		updateList();
	}

	@Override
	protected void onDestroy() {

		if (mBroadcastReceiver != null) {
			unregisterReceiver(mBroadcastReceiver);
		}
		mBroadcastReceiver = null;
		super.onDestroy();

	}

	/**
	 * Update the list with the account's children profiles.
	 */
	public void updateList() {
		/* in case task is running and we reach here, discard. */
		if (mChildrenListTask != null) {
			// onCreate and the following onResume both call this. The guard turns the second call
			// into a no-op while the first task is still running. The field is cleared again in
			// onPostExecute and onCancelled.
			return;
		}

		/* start the async task to get profile details */
		mChildrenListTask = new GetChildrenListTask();
		mChildrenListTask.execute();
	}

	@Override
	public void onResume() {
		super.onResume();
		updateList();
	}

	public void onAddButtonClick(View view) {
		startActivity(new Intent(this, IG_AddProtectionActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/**
	 * make an http request for the children list of the account
	 */
	public class GetChildrenListTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPreExecute() {
			/* set the loading indicator to visible */
			mLoadingIndicator.setVisibility(View.VISIBLE);
			// the arrays are refilled in the background; taps wait for the new list's listener
			mChildrenList.setOnItemClickListener(null);
		}

		/**
		 * Result codes are eSuccess, and eService when the request fails or gives no response.
		 * eInternal means the server reported a failure or an IOException, XmlPullParserException
		 * or JSONException was thrown.
		 */
		@Override
		protected Integer doInBackground(Void... voidsArr) {
			IG_HttpRequest req = new IG_HttpRequest();

			try {
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("productId", mPuresightAPI.GetBrandId());
				jsonObj.put("accountId", mPuresightAPI.getAccount());
				jsonObj.put("src", "1");
				jsonObj.put("language", "9");

				// Locale.US keeps the domain id in ASCII digits whatever the device locale is. The
				// request JSON is placed directly after data=.
				String url = String.format(Locale.US,
						"https://e%dparentappapi.parentapp.example/cgi-bin/ParrentAppAPI/GetChildrenList.py?data=%s",
						Constants.s_dReqDomainId, jsonObj.toString());

				boolean res = req.sendRequestBack(url, null);

				/* check if the request succeeded and returned some data */
				String responseStr = req.getResponse();
				if (!res || responseStr == null) {
					return Constants.eService;
				}
				// parse the response;
				IG_ParseRequestResponse parse = new IG_ParseRequestResponse(responseStr, Constants.eJsonRequest);

				// eSuccess means the server accepted the request. The children array is then read
				// from the same response under the key "chils".
				if (parse.getRequestStatus() == Constants.eSuccess) {
					JSONObject jsonResponseObj = new JSONObject(responseStr);
					JSONArray jsonchilds = jsonResponseObj.getJSONArray("chils");

					mItemNames = new String[jsonchilds.length()];
					mImgIds = new String[jsonchilds.length()];
					mProfileIds = new String[jsonchilds.length()];
					mProfileAges = new int[jsonchilds.length()];
					mProfileGenders = new int[jsonchilds.length()];
					mNumOfChilds = jsonchilds.length();
					for (int i = 0; i < mNumOfChilds; i++) {
						JSONObject jsonChild = jsonchilds.getJSONObject(i);
						// name, age and picUrl are optional and default to "NA", 0 and "". id,
						// gender and isDefault are required; a missing one raises JSONException,
						// which ends the task with 7.
						mItemNames[i] = jsonChild.has("name") ? jsonChild.getString("name") : "NA";
						mProfileAges[i] = jsonChild.has("age") ? jsonChild.getInt("age") : 0;

						mImgIds[i] = jsonChild.has("picUrl") ? jsonChild.getString("picUrl") : "";
						mProfileIds[i] = jsonChild.getString("id");
						mProfileGenders[i] = Integer.parseInt(jsonChild.getString("gender"));

						// Only a default profile whose id has no "-" becomes the shared profile.
						// Its numeric id is stored globally and its age is replaced by
						// Constants.s_defaultProfileAge. Ids containing "-" are hidden by the
						// adapter.
						if (jsonChild.getInt("isDefault") == 1 && !mProfileIds[i].contains("-")) {
							Constants.s_defaultProtectedProfileId = Integer.parseInt(mProfileIds[i]);
							mProfileAges[i] = Integer.parseInt(Constants.s_defaultProfileAge);
						}

						// no picture - use a placeholder by gender
						if (mImgIds[i].isEmpty()) {
							// These keys must match the placeholder checks in
							// IG_ChildrenListAdapter.getView.
							switch (Constants.Gender.fromKey(mProfileGenders[i])) {
								case BOY:
									mImgIds[i] = "boy";
									break;
								case GIRL:
									mImgIds[i] = "girl";
									break;
								default:
									mImgIds[i] = "na";
									break;
							}
						}

					}
				} else {
					return Constants.eInternal; /* in case of error, return */
				}
				return Constants.eSuccess;
			} catch (IOException | XmlPullParserException | JSONException e) {
				PSUtils.logException(TAG, "GET CHILDREN LIST TASK doInBackground() failed", e);
				return Constants.eInternal;
			}

		}

		@Override
		protected void onPostExecute(Integer result) {

			// check that result was ok
			if (result != Constants.eSuccess) {

				// eService shows the connection-timeout text, and every other failure code shows the
				// generic server message.
				switch (result) {
				case Constants.eService: {
					Context context = getApplicationContext();
					showErrorDialog(context.getString(R.string.error_connection_timeout));
					break;
				}

				default:
					showErrorDialog(getApplicationContext().getString(R.string.server_connection));
				}
			}
			// if there are childs - display them and create on click
			// listeners, otherwise - start profile creation
			else if (mNumOfChilds > 0) {
				// create an adapter from the name and img arrays
				IG_ChildrenListAdapter adapter = new IG_ChildrenListAdapter(mHostingActivity, mItemNames,
						mImgIds, mProfileIds, Constants.s_defaultProtectedProfileId);

				if (mAddHeader) { // add header is needed only once
					mAddHeader = false;
					mLayoutInflater = getLayoutInflater();

					// add the header to the list view
					ViewGroup header = (ViewGroup) mLayoutInflater.inflate(R.layout.profile_list_header,
							mChildrenList,	false);
					mChildrenList.addHeaderView(header, null, false);
				}
				mChildrenList.setAdapter(adapter);

				// on item click - go to profile
				mChildrenList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> list, View view, int position, long index) {

						// List positions are one ahead of the array indexes because the header
						// view takes position 0.
						Constants.mInstallProfileId = mProfileIds[position - 1];
						Constants.s_selectedChildProfileId = Integer.parseInt(Constants.mInstallProfileId);
						Intent myIntent = new Intent(mHostingActivity, IG_PresetOverviewActivity.class);
						// pass all necessary information for the next
						// screen
						myIntent.putExtra(Intent.EXTRA_TEXT, Integer.toString(mProfileAges[position - 1]));
						myIntent.putExtra("PROFILE_GENDER", Integer.toString(mProfileGenders[position - 1]));
						myIntent.putExtra("PROFILE_NAME", mItemNames[position - 1]);
						// NEW_TASK with CLEAR_TASK removes this list from the back stack, so the
						// preset screen starts a fresh task.
						myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

						startActivity(myIntent);
						finish();
					}
				});
			} else {
				startActivity(new Intent(mHostingActivity, IG_AddProtectionActivity.class)
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
			// This is cleared only after the list is updated, so the next resume can start a new
			// fetch.
			mChildrenListTask = null;
			mLoadingIndicator.setVisibility(View.GONE);

		}

		@Override
		protected void onCancelled() {
			mChildrenListTask = null;
			mLoadingIndicator.setVisibility(View.GONE);
		}
	}

	private void showErrorDialog(String errMsg) {
		IG_DialogCreator.showErrorDialog(this, errMsg);
	}

}
