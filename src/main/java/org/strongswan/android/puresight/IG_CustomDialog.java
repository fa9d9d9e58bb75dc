/*
 * Shows a title-less dialog with two scrollable message texts and one button; pressing the button
 * dismisses the dialog and, when configured, first opens a URL with an ACTION_VIEW intent. Callers
 * build it with the Context constructor, which inflates the layout and looks up the views, and
 * then set the messages and the button through the setters before showing it.
 */
package org.strongswan.android.puresight;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import org.strongswan.android.R;

public class IG_CustomDialog extends Dialog implements View.OnClickListener {

	private final static String TAG = "IG_CustomDialog";
	private TextView mMessage1 = null;
	private TextView mMessage2 = null;
	private Button mOkButton;
	/**
	 * The button opens a browser only when mOpenBrowserOnOk is true and this field holds something
	 * other than its initial value; both are set together by the setButtonText overloads.
	 */
	private String mUrlOnOK = "";
	private Context mContext;
	private boolean mOpenBrowserOnOk = false;

	// needed for background layer
	private View mTopLevelView = null;

	public IG_CustomDialog()
	{
		super(null);
	}
	public IG_CustomDialog(Context context) {
		super(context);
		mContext = context;
		// remove the title
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Comes after requestWindowFeature, because Android rejects window feature requests once
		// content has been set.
		this.setContentView(R.layout.ig_custom_dialog);
		mTopLevelView = this.getWindow().getDecorView();
		// Clears the window's own background, so only what the inflated layout draws shows around
		// the dialog content.
		mTopLevelView.setBackgroundResource(android.R.color.transparent);

		mMessage1 = (TextView) findViewById(R.id.dialogMessage1);
		mMessage2 = (TextView) findViewById(R.id.dialogMessage2);
		mOkButton = (Button) findViewById(R.id.OkButton);

		mOkButton.setOnClickListener(this);

	}

	public void onClick(View v) {

		if (v == mOkButton) {
			if (mOpenBrowserOnOk && !mUrlOnOK.equals("")) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(mUrlOnOK));

				mContext.startActivity(intent);
			}

			this.dismiss();
		}
	}

	public void setButtonText(CharSequence str, boolean openBrowserOnOk, String url) {
		mOkButton.setText(str);
		mUrlOnOK = url;
		mOpenBrowserOnOk = openBrowserOnOk;
	}

	public void setButtonText(int resourceID, boolean openBrowserOnOk, int url) {
		mOkButton.setText(mContext.getResources().getString(resourceID));
		// The url argument is a string resource ID, resolved here into the text that onClick
		// parses as a Uri.
		mUrlOnOK = mContext.getResources().getString(url);
		mOpenBrowserOnOk = openBrowserOnOk;
	}

	/**
	 * Set message1 text and make it scrollable.
	 */
	public void setMessage1(CharSequence str) {
		mMessage1.setText(str);
		mMessage1.setMovementMethod(ScrollingMovementMethod.getInstance());

	}

	public void setMessage1(int resourceID) {
		mMessage1.setText(mContext.getResources().getString(resourceID));
		mMessage1.setMovementMethod(ScrollingMovementMethod.getInstance());

	}

	/**
	 * Set message2 text and make it scrollable.
	 */
	public void setMessage2(CharSequence str) {
		mMessage2.setText(str);
		mMessage2.setMovementMethod(ScrollingMovementMethod.getInstance());

	}

	public void setMessage2(int resourceID) {
		mMessage2.setText(mContext.getResources().getString(resourceID));
		mMessage2.setMovementMethod(ScrollingMovementMethod.getInstance());

	}

}
