package org.strongswan.android.puresight;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

import org.strongswan.android.R;

/**
 * Shows one row per child with a name and picture, and a fixed title and sub text for the shared
 * default profile. All arrays are indexed by the same position.
 */
public class IG_ChildrenListAdapter extends ArrayAdapter<String> {

	private static final String TAG = "PS_ChildrenListAdapter";

	private final Activity context;
	private final String[] mItemname;
	private final String[] mImgUrl;
	private final String[] mProfileIds;
	private int mDefaultProfileId;

	public IG_ChildrenListAdapter(Activity context, String[] itemname, String[] imgUrl,
			String[] profileIds, int defaultProfileId) {
		super(context, R.layout.ig_child_item, itemname);

		this.context = context;
		this.mItemname = itemname;
		this.mImgUrl = imgUrl;
		this.mProfileIds = profileIds;
		this.mDefaultProfileId = defaultProfileId;

	}

	public View getView(int position, View view, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		// A new row is inflated on every call; the view passed in for reuse is ignored.
		View rowView = inflater.inflate(R.layout.ig_child_item, null, true);
		TextView txtTitle = (TextView) rowView.findViewById(R.id.item);
		TextView mSubText = (TextView) rowView.findViewById(R.id.sub_text);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
		txtTitle.setText(mItemname[position]);
		String url = mImgUrl[position];
		String profileId = mProfileIds[position];		

		// The default id is compared as its decimal string, e.g. 12 matches the profile id "12".
		if (Integer.toString(mDefaultProfileId).equals(profileId)) {
			txtTitle.setText(R.string.shared_profile_name);
			mSubText.setText(R.string.shared_sub_text);
		} else {
			mSubText.setVisibility(View.GONE);
		}
		
		// IG_ChildrenListActivity sets these placeholder keys for children without a picture.
		if (url == "boy") {
			imageView.setImageResource(R.drawable.add_picture_boy);
		} else if (url == "girl") {
			imageView.setImageResource(R.drawable.add_picture_girl);
		} else if (url == "na") {
			imageView.setImageResource(R.drawable.family_device);
		} else {
			// get the image for each item from the installation (throw it to
			// multi threads)
			new DownLoadImageTask(imageView).execute(url);
		}

		// We want to hide the profile to prevent user interaction with it.
		if (profileId.contains("-")) {
			rowView.setVisibility(View.GONE);
		}

		return rowView;
	}

	/**
	 * Downloads one picture per row in the background and sets it on that row's ImageView. A
	 * failed download returns null, which clears the image.
	 */
	private class DownLoadImageTask extends AsyncTask<String, Void, Bitmap> {
		ImageView imageView;

		public DownLoadImageTask(ImageView imageView) {
			this.imageView = imageView;
		}

		/*
		 * doInBackground(Params... params) Override this method to perform a
		 * computation on a background thread.
		 */
		protected Bitmap doInBackground(String... urls) {
			String urlOfImage = urls[0];
			Bitmap logo = null;
			try {
				InputStream is = new URL(urlOfImage).openStream();
				logo = BitmapFactory.decodeStream(is);
				is.close();
			} catch (Exception e) { // Catch the download exception
				PSUtils.logException(TAG, "DOWNLOAD IMAGE TASK", e);
			}
			return logo;
		}

		/*
		 * onPostExecute(Result result) Runs on the UI thread after
		 * doInBackground(Params...). The specified result is the value returned
		 * by doInBackground(Params...). This method won't be invoked if the
		 * task was cancelled.
		 */
		protected void onPostExecute(Bitmap result) {
			imageView.setImageBitmap(result);
		}
	}
}
