/*
 * Collects a new child's name, gender, birth date and optional photo, checks them, registers the
 * child with the parent-app web API and then opens the preset overview screen. Form state lives in
 * ChildFormData, which the gender spinner, the date picker dialog and the picture helper callback
 * fill in, and which is saved to and restored from the instance Bundle when the activity is
 * recreated. The next button runs validateFormData, then AddChild, which stores the new profile id
 * that uploadImage later sends, so the upload can only follow a successful AddChild. These server
 * calls run synchronously from the click handler, and exceptions thrown during them are logged.
 */
package org.strongswan.android.puresight;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.strongswan.android.R;
import org.strongswan.android.SelectLanguage.SelectLanguageHelper;
import org.xmlpull.v1.XmlPullParserException;

public class IG_AddChildActivity extends Activity implements IG_IOnProfilePictureImagePathChanged{
	/**
	 * Bundle keys under which onSaveInstanceState stores the form fields and onCreate reads them
	 * back.
	 */
	public static final class Keys {
		private static final String AGE = "age";
		private static final String NAME = "name";
		private static final String GENDER = "gender";
		private static final String PROFILE_ID = "profile_id";
		private static final String BIRTHDAY = "birthday";
		private static final String PICTURE = "picture";
	}

	/**
	 * Mutable form state shared by the input handlers, validation and both server requests. Age
	 * starts at 0 and gender at UNKNOWN until the user picks them; birthday is in seconds since
	 * the epoch, as the date listener sets it.
	 */
	public class ChildFormData {
		public Constants.Gender gender;
		public int age;
		public String name;
		public String imagePath;
        public long birthday;

		public ChildFormData() {
			gender = Constants.Gender.UNKNOWN;
			age = 0;
			imagePath = new String();
			name = new String();
		}
	}

    private static final String TAG = "PS_AddChildActivity";
	/**
	 * Request code for the image pick intent; onActivityResult passes the result on to
	 * mProfilePictureHelper.
	 */
	private static final int REQUEST_CODE_GET_PICTURE = 2;

	/**
	 * Set at the end of onCreate; performNext uses it as the intent context and as the activity to
	 * finish.
	 */
	private IG_AddChildActivity mThis = null;
	/**
	 * Profile id from a successful AddChild, otherwise -1; uploadImage sends it with the photo.
	 */
	private int mNewProfileId = -1;

    private ChildFormData 		mData = new ChildFormData();
    private DatePickerDialog 	mDatePickerDialog;
    private TextView 			mDatePicker;
    private IG_AddChildPictureView mAddPicture;
    private IG_AddProtectionSpinner mGenderSpinner;
    private ProgressBar 		mNextLoadingIndicator;
    private Pattern mPattern;
    private IG_ProfilePictureHelper mProfilePictureHelper;
    private PuresightAPI	mPuresightAPI;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        SelectLanguageHelper.setContextLang(getBaseContext());
        // validateFormData accepts a name only if this resource regex matches it in full, since
        // matches() is used rather than find().
        mPattern = Pattern.compile(getString(R.string.name_regex));

		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_child_activity);

        mPuresightAPI = PuresightAPI.getInstance(this);

		mNextLoadingIndicator = (ProgressBar)findViewById(R.id.next_loading_indication);

		mProfilePictureHelper = new IG_ProfilePictureHelper();
        // Lets the helper report a chosen image path back through
        // onProfilePictureImagePathChanged.
        mProfilePictureHelper.setOnProfilePictureImagePathChanged(this);

		// The views are wired before the saved state is restored, so that updateUI below has views
		// to draw into.
		prepGenderSpinner();
        prepAddPicture();
		prepBirthday(this);
		prepNextButton();

		// Reads back what onSaveInstanceState wrote; gender is stored as its int key and mapped
		// back with fromKey.
		if (savedInstanceState != null) {
			mData.gender = Constants.Gender.fromKey(savedInstanceState.getInt(Keys.GENDER));
			mData.age = savedInstanceState.getInt(Keys.AGE);
			mData.imagePath = savedInstanceState.getString(Keys.PICTURE);
			mData.name = savedInstanceState.getString(Keys.NAME);
            mData.birthday = savedInstanceState.getLong(Keys.BIRTHDAY);
		}

		// Redraws the picture and the age text from the data, which may have just been restored.
		updateUI();
		mThis = this;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(Keys.GENDER, mData.gender.key());
		outState.putInt(Keys.AGE, mData.age);
		outState.putString(Keys.PICTURE, mData.imagePath);
		outState.putString(Keys.NAME, mData.name);
		outState.putLong(Keys.BIRTHDAY, mData.birthday);
	}

	private void updatePicture() {
		// Paths of five characters or fewer, including the initial empty string, fall back to the
		// gender's default image; for UNKNOWN gender that leaves the view unchanged.
		if (mData.imagePath.length() > 5)
			mAddPicture.setPicture(mData.imagePath);
		else
			mAddPicture.setDefaultPicture(mData.gender);
	}

	private void updateBirthday() {
        // An age of 0 leaves the button's existing text in place; age 7, for example, shows the
        // years_old string filled with 7.
        if (mData.age > 0)
            mDatePicker.setText(
                getResources().getString(R.string.years_old, mData.age)
                );
	}

	private void updateUI() {
		updatePicture();
		updateBirthday();
	}

	private void prepAddPicture() {
        mAddPicture = (IG_AddChildPictureView)findViewById(R.id.add_picture);
        // Opens a system picker for any image type; the result arrives in onActivityResult.
        mAddPicture.setOnClickListener(
                view -> startActivityForResult(
                        new Intent(Intent.ACTION_PICK).setType("image/*"),
                        REQUEST_CODE_GET_PICTURE
                )
        );

		updatePicture();
	}

	@Override
	public void onProfilePictureImagePathChanged(String path) {
        // The new path decides, in updatePicture, between the photo and the default picture.
        mData.imagePath = path;
		updatePicture();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every request code is passed on; the helper reports a picked path through the listener
		// registered in onCreate.
		mProfilePictureHelper.onActivityResult(this, requestCode, resultCode, data);
	}

	private void prepNextButton() {
		View button = findViewById(R.id.child_form_next_button);
        button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                // The task's only effect is to show the loading indicator in onPreExecute; the add
                // itself runs in performAddChild on this click's thread.
                new AddChildTask().execute();
				try {
					performAddChild();
				}
				catch(Exception e) {
					PSUtils.logException(TAG, "onClick: ", e);
				}
			}
		});
	}

    /**
     * doInBackground and onPostExecute do no work of their own.
     */
    private class AddChildTask extends AsyncTask<Void, Void, Void> {

        AddChildTask() {
            super();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mNextLoadingIndicator.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            super.onPostExecute(aVoid);
        }
    }

	/**
	 * A failed validation or a refused AddChild returns early and keeps the form open for
	 * correction, while a finished request or any exception ends in finish(). The photo upload
	 * runs only when a path is set, and its boolean result does not stop the move to the next
	 * screen.
	 */
	private void performAddChild() {
        mNextLoadingIndicator.setVisibility(View.VISIBLE);

		if (!validateFormData()) {
			return;
        }
        
		//add child to the server
		try {
			if(!AddChild()){
				return;
			}
			//upload picture to server
			if (mData.imagePath != null && !mData.imagePath.isEmpty())	{
				uploadImage();
			}
			performNext();
		}
		catch(Exception e) {
			PSUtils.logException(TAG, "ADD CHILD TERMINATED WITH ERROR", e);
		}
		finish();
	}

	private void performNext()	{
		Intent intent = new Intent(this.mThis, IG_PresetOverviewActivity.class);
		// Age, gender key and name are sent as strings; the age travels under EXTRA_TEXT.
		intent.putExtra(Intent.EXTRA_TEXT, Integer.toString(mData.age));
		intent.putExtra("PROFILE_GENDER", Integer.toString(mData.gender.key()));
		intent.putExtra("PROFILE_NAME", mData.name);

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.startActivity(intent);
		this.mThis.finish();
    }

	/**
	 * Checks name, then age, then gender, and stops at the first failure, hiding the loading
	 * indicator and showing a message. mData.name is overwritten with the trimmed field text even
	 * when validation fails.
	 */
	private boolean validateFormData(){
		final Resources resources = getResources();
		mData.name = ((EditText)findViewById(R.id.child_name_text))
                .getText()
                .toString()
                .trim();

		if(!mPattern.matcher(mData.name).matches()) {
			mNextLoadingIndicator.setVisibility(View.GONE);
			IG_DialogCreator.showErrorDialog(this, getString(R.string.error_child_name_ilegal));
			return false;
		}

		// Both ends of the range come from integer resources and are inclusive. A birth date in
		// the future gives an age of -1 from calulateChildAge and fails here, and so does the
		// unset age 0 whenever the minimum is above 0.
		if ((mData.age < resources.getInteger(R.integer.minimum_child_age_on_registration)) || (resources.getInteger(R.integer.maximum_child_age_on_registration) < mData.age)) {
			mNextLoadingIndicator.setVisibility(View.GONE);
			// The alert text is picked by gender, and its placeholder is filled with the child's
			// name.
			Toast.makeText(this, String.format(IG_CustomString.byGender(R.array.add_protection_age_alert, mData.gender, this), mData.name), Toast.LENGTH_LONG).show();
			return false;
		}

		if (mData.gender == Constants.Gender.UNKNOWN) {
			mNextLoadingIndicator.setVisibility(View.GONE);
			Toast.makeText(this, String.format(resources.getString(R.string.add_protection_name_alert), mData.name), Toast.LENGTH_SHORT)
					.show();
			return false;
		}

		return true;
	}

	private void prepBirthday(Context context) {
        DatePickerDialog.OnDateSetListener onDateSetListener
            = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int day) {
                    mData.age = calulateChildAge(year, month, day);

                    Calendar c = Calendar.getInstance();
                    c.set(year, month, day);
                    // Calendar.set keeps the current time of day, so the stored value is the birth
                    // day at the present clock time, converted from milliseconds to whole seconds.
                    mData.birthday = c.getTimeInMillis() / 1000L;

                    updateBirthday();
                }
            };

        // The dialog opens on a fixed starting date; months here and in onDateSet are zero-based,
        // as in Calendar.
        mDatePickerDialog = new DatePickerDialog(
            context, onDateSetListener, 2017, 1, 1
            );

        View.OnClickListener onClickListener = new View.OnClickListener() {
          @Override
          public void onClick(View view) {
              mDatePickerDialog.show();
          }
        };

        // The arrow and the text field open the same dialog.
        View datePickArrow = findViewById(R.id.date_pick_arrow);
        datePickArrow.setOnClickListener(onClickListener);

        mDatePicker = (TextView) findViewById(R.id.date_picker_button);
        mDatePicker.setOnClickListener(onClickListener);
	}

	/**
	 * Counts whole months by moving the birth date forward one month at a time until it is no
	 * longer before now, then floors months/12. For a child born on the 15th and checked 84 months
	 * later on the 20th, the loop runs 85 times, months is 84 and the age is 7; checked on the
	 * 10th, it runs 84 times, months is 83 and the age is 6.
	 */
	private int calulateChildAge(int year, int month, int day) {
		Calendar now = Calendar.getInstance() ;
		Calendar dob = Calendar.getInstance();

		// Uses midnight of the birth day, so any later time that same day counts as after it.
		dob.set(year, month, day, 0, 0, 0);

		// months counts the month that is under way, so the completed ones are one less
		double months = -1;

		while (now.after(dob)) {
			dob.add(Calendar.MONTH, 1);
			months = months + 1.0;
		}

		// A birth date in the future skips the loop, leaving months at -1; floor then turns -1/12
		// into -1, where an int cast would give 0.
		double years = months/12;

		return (int) Math.floor(years);
	}

	private void prepGenderSpinner(){
		mGenderSpinner = (IG_AddProtectionSpinner)findViewById(R.id.gender_spinner);
		mGenderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				// setGender maps the spinner position i to a gender.
				setGender(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    private void setGender(int i)
	{
        // Position 0 is BOY, 1 is GIRL, and any other position is UNKNOWN, which validateFormData
        // rejects; the redraw below makes the default picture follow the gender.
        switch (i) {
            case 0:
                mData.gender = Constants.Gender.BOY;
                break;
            case 1:
                mData.gender = Constants.Gender.GIRL;
                break;
			default:
				mData.gender = Constants.Gender.UNKNOWN;
		}
		updateUI();
    }

	/**
	 * Sends the child as URL-encoded JSON in the query string and returns true only when the
	 * response status is eSuccess, after storing the returned data.profileId in mNewProfileId and
	 * in the static selection fields of Constants. A duplicate name shows an error dialog; any
	 * other status, a failed request or a null response returns false with no message.
	 */
	public boolean AddChild () throws XmlPullParserException, JSONException, IOException {
		JSONObject jobj = new JSONObject();
        jobj.put("productId", mPuresightAPI.GetBrandId());
        jobj.put("accountId", mPuresightAPI.getAccount());
		jobj.put("psDeviceId", 0);
        jobj.put("password", mData.name);
		jobj.put("name",mData.name);
		jobj.put("gender",mData.gender.key());
		// Seconds since the epoch from the date picker, or 0 if no date was picked.
		jobj.put("birthday", mData.birthday);
        jobj.put("presetMode", 2);

		// Locale.US keeps the domain id in ASCII digits whatever the device locale, and the JSON
		// is URL-encoded as UTF-8 so it fits in a single query parameter.
		String url = String.format(Locale.US,
			"https://e%dparentappapi.service.example/cgi-bin/ParrentAppAPI/AddChild.py?data=%s",
			Constants.s_dReqDomainId,
			URLEncoder.encode(jobj.toString(), "UTF-8")) ;

		boolean success = false ;

		IG_HttpRequest request = new IG_HttpRequest() ;
		String message = "" ;

		success = request.sendRequestBack(url, message) ;

		String response = request.getResponse() ;
		if (success && response != null) {
			// Request succeeded (but still should check for errors in the response)
			IG_ParseRequestResponse parser = new IG_ParseRequestResponse(response, Constants.eJsonRequest);
			int status = parser.getRequestStatus();
			if(status == Constants.eAlreadyExists) {
                mNextLoadingIndicator.setVisibility(View.GONE);
				IG_DialogCreator.showErrorDialog(this, getString(R.string.duplicate_name_error));
				return false;
			}
			else if(status == Constants.eSuccess) {
				// Parses the response again as plain JSON to read data.profileId; getJSONObject
				// and getInt throw JSONException if it is missing, and performAddChild logs that.
				JSONObject json = new JSONObject(response);
				JSONObject data = json.getJSONObject("data");
				mNewProfileId = data.getInt("profileId");
				Constants.mInstallProfileId = Integer.toString(mNewProfileId);
				Constants.s_selectedChildProfileId = mNewProfileId;
				return true;
			}
		}

		return false;
	}

	/**
	 * Decodes the picked file to a bitmap, re-encodes it as quality-100 JPEG and then Base64, with
	 * line breaks as Base64.DEFAULT adds them, and posts it with the profile id. Any failure while
	 * preparing the image, such as a file that does not decode, is logged and returns false.
	 * Otherwise the result is true only if the post succeeds, a response comes back and its status
	 * is eSuccess.
	 */
	private boolean uploadImage() throws XmlPullParserException, JSONException, IOException{

		boolean success;
		String encodedImageData = "";

		try {
			Bitmap bitmap = BitmapFactory.decodeFile(mData.imagePath);
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
			byte[] imgbyte = outputStream.toByteArray();
			encodedImageData = Base64.encodeToString(imgbyte, Base64.DEFAULT);

		} catch (Exception e) {
			PSUtils.logException(TAG, "PREPARE CHILD IMAGE TO UPLOAD", e);
			return false;
		}

		HashMap<String, String> params = new HashMap<>();

		params.put("productId", Integer.toString(mPuresightAPI.GetBrandId()));
		params.put("accountId", Integer.toString(mPuresightAPI.getAccount()));
		// Depends on mNewProfileId, which an earlier successful AddChild sets.
		params.put("profileId", Integer.toString(mNewProfileId));
		params.put("fileData", encodedImageData);
		String imageupload_path =  String.format(Locale.US,
				"https://e%dparentappapi.service.example/cgi-bin/ParrentAppAPI/UploadChildImage.py",
				Constants.s_dReqDomainId);

		IG_HttpRequest request = new IG_HttpRequest();

		success = request.sendPostBack(imageupload_path, params);

		String response = request.getResponse();

		if (success && response != null) {
			// Request succeeded (but still should check for errors in the response)
			IG_ParseRequestResponse parser = new IG_ParseRequestResponse(response, Constants.eJsonRequest);
			if(parser.getRequestStatus() != Constants.eSuccess)
			{
				success = false;
			}
		}
		else {
			success = false;
		}
		return success;
	}

	}
