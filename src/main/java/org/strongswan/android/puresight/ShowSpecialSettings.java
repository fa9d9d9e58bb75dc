/*
 * Builds a request from the brand id, language id, device manufacturer and model, and sends it
 * from a background AsyncTask. The reply is flattened into one array in which each task title is a
 * header row followed by its step rows. doInBackground stores the title, subtitle and array in
 * activity fields, and onPostExecute reads them on the UI thread. onPostExecute then either shows
 * an error dialog or fills the list through PS_SpecialSettingsItemAdapter.
 */
package org.strongswan.android.puresight;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.strongswan.android.R;

/**
 * Fetches device-specific setting tasks from the server and lists each task title followed by its
 * steps. OK and Back both return to PS_Launcher.
 */
public class ShowSpecialSettings extends Activity
{
	private static final String TAG = "ShowSpecialSettings";

	/**
	 * Kept so the inner task can hand the activity to the adapter without writing
	 * ShowSpecialSettings.this.
	 */
	private Activity mActivity = this;
	/**
	 * Flat row list written by doInBackground. Header rows carry a task title and an empty link,
	 * and step rows carry step text and a link. It stays null until a fetch succeeds.
	 */
	private PS_SpecialSettingsStep[] mItemsArray;
	private String mSettingsTitle;
	private String mSettingsSubTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.special_settings_list);

		// The task's constructor looks up the progress bar, so it must be created after
		// setContentView.
		new GetSpecialSettingsTask().execute();

		findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(getApplicationContext(), PS_Launcher.class);
				startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
				finish();
			}
		});
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		Intent intent = new Intent(this.getApplicationContext(), PS_Launcher.class);
		startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		finish();
	}
	
	private class GetSpecialSettingsTask extends AsyncTask<Void, Void, Boolean>
	{
		private ProgressBar mLoadingIndicator;

		protected GetSpecialSettingsTask()
		{
			// Runs on the thread that creates the task, here the UI thread inside onCreate, so the
			// view lookup happens before any background work.
			mLoadingIndicator = (ProgressBar) findViewById(R.id.loading_indication);
		}

		@Override
		protected void onPreExecute()
		{
			mLoadingIndicator.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(Void... voids)
		{
			try
			{
				// All request parameters travel as one JSON object, e.g. {"productId":…,
				// "langId":…, "manufacturer":…, "model":…}.
				JSONObject root = new JSONObject();
				root.put(
						"productId",
						PuresightAPI.getInstance(getApplicationContext()).GetBrandId()).put("langId",
						getApplicationContext().getString(R.string.language_id)).put("manufacturer",
						Build.MANUFACTURER).put("model", Build.MODEL);
				// %d puts Constants.s_dReqDomainId into the host name, and %s puts the JSON text
				// into the data query parameter.
				String reqString = String.format(
						Locale.US,
						"https://e%dparentappapi.vendor.example/cgi-bin/ParrentAppAPI-v2/GetChildDeviceSpecialSettings.py?data=%s",
						Constants.s_dReqDomainId,
						root.toString());
				IG_HttpRequest sender = new IG_HttpRequest();
				boolean success = sender.sendRequestBack(reqString, null);
				String responseStr = sender.getResponse();

				// A failed send or a null response skips parsing and reaches return false.
				if (success && responseStr != null)
				{
					JSONObject parsedJson = new JSONObject(responseStr);

					JSONObject statusObj = parsedJson.getJSONObject("status");
					// Only status 0 counts as success. Any other value, or a missing key (a
					// JSONException caught below), ends in false.
					long lStatus = statusObj.getLong("status");

					if (lStatus == 0)
					{
						JSONObject settingsObj = parsedJson.getJSONObject("settings");
						mSettingsTitle = settingsObj.getString("settingsTitle");
						mSettingsSubTitle = settingsObj.getString("settingsSubtitle");

						JSONArray tasksArray = settingsObj.getJSONArray("tasks");
						ArrayList<PS_SpecialSettingsStep> itemsList = new ArrayList<PS_SpecialSettingsStep>();

						// Example: two tasks with 2 and 1 steps give the rows [title1, step1,
						// step2, title2, step3], five in all.
						for (int i = 0; i < tasksArray.length(); ++i)
						{
							JSONObject jtask = tasksArray.getJSONObject(i);
							JSONArray stepsArray = jtask.getJSONArray("steps");
							
							// The true flag and empty link mark this row as a task header rather
							// than a step.
							PS_SpecialSettingsStep header = new PS_SpecialSettingsStep(
								jtask.getString("taskTitle"), "", true);
							itemsList.add(header);
							
							for (int j = 0; j < stepsArray.length(); ++j)
							{
								JSONObject jstep = stepsArray.getJSONObject(j);
								PS_SpecialSettingsStep step = new PS_SpecialSettingsStep(
									jstep.getString("step"), jstep.getString("link"), false);
								itemsList.add(step);
							}
						}
						
						// Copies the list into the array the adapter takes. An empty tasks array
						// yields a zero-length array and still succeeds.
						mItemsArray = new PS_SpecialSettingsStep[itemsList.size()];
						for(int i = 0; i < itemsList.size(); ++i) {
							mItemsArray[i] = itemsList.get(i);
						}

						return true;
					}
				}
			}
			catch (Exception e)
			{
				// Network or JSON failures of any kind are logged here and turned into false.
				PSUtils.logException(TAG, "Get device special settings  failed", e);
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean connectionSuccess)
		{
			// The indicator is hidden for both success and failure.
			mLoadingIndicator.setVisibility(View.GONE);

			// On failure only the error dialog appears, and the content views keep their layout
			// visibility.
			if (!connectionSuccess)
			{
				IG_DialogCreator.showErrorDialog(
					ShowSpecialSettings.this,
					getApplicationContext().getString(R.string.server_connection));
				
				return;
			}

			// Shows the settings view in place of installation_done_view. The title text is set,
			// but the title view is then hidden, so only the subtitle and list appear.
			findViewById(R.id.special_settings_view).setVisibility(View.VISIBLE);
			findViewById(R.id.installation_done_view).setVisibility(View.GONE);
			((TextView) findViewById(R.id.settings_title)).setText(mSettingsTitle);
			((TextView) findViewById(R.id.settings_title)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.settings_sub_title)).setText(mSettingsSubTitle);

			ListView list = (ListView) findViewById(R.id.item_list);
			// The adapter receives the flat array and so must draw header and step rows from the
			// same list.
			PS_SpecialSettingsItemAdapter adapter = new PS_SpecialSettingsItemAdapter(mActivity, mItemsArray);
			list.setAdapter(adapter);
		}
		
		@Override
		protected void onCancelled()
		{
			// Runs instead of onPostExecute when the task is cancelled. It hides both content
			// views and the indicator, which leaves an empty screen.
			findViewById(R.id.special_settings_view).setVisibility(View.GONE);
			findViewById(R.id.installation_done_view).setVisibility(View.GONE);
			
			mLoadingIndicator.setVisibility(View.GONE);
		}
	}
}
