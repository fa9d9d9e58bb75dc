/*
 * Lets the parent choose between protecting a child, which opens the add-child form, and
 * protecting a family device, which goes straight to the preset overview with default profile
 * values. A receiver for the "finish_activity" broadcast closes the screen. It unregisters itself
 * when the broadcast arrives, onDestroy unregisters it only if that has not happened yet, and the
 * field is set to null after each unregister so it is never unregistered twice.
 */
package org.strongswan.android.puresight;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import org.strongswan.android.R;
import org.strongswan.android.SelectLanguage.SelectLanguageHelper;

public class IG_AddProtectionActivity extends Activity {
  private static final String TAG = "PS_AddProtectionActivity";

  private IG_AddProtectionActivity mThis;
  /**
   * Chooses which gendered form of the title text is shown; starts as BOY.
   */
  private Constants.Gender mGender = Constants.Gender.BOY;
  private BroadcastReceiver mBroadcastReciever = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    SelectLanguageHelper.setContextLang(getBaseContext());

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.add_child_screen_child_or_device);

    setClickListeners();
    setTextsByGender();
    // The click listeners read mThis only when tapped, which is after this assignment.
    mThis = this;

    mBroadcastReciever = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {

        if(mBroadcastReciever != null)
          unregisterReceiver(mBroadcastReciever);

        mBroadcastReciever = null;
        finish();
      }
    };
    registerReceiver(mBroadcastReciever, new IntentFilter("finish_activity"));
  }

  @Override
  public void onDestroy() {
    if(mBroadcastReciever != null)
      unregisterReceiver(mBroadcastReciever);

    mBroadcastReciever = null;
    super.onDestroy();
  }

  public void setGender(Constants.Gender gender) {
    mGender = gender;
    setTextsByGender();
  }

  private void setTextsByGender() {
    ((TextView) findViewById(R.id.my_child_title_text))
      .setText(IG_CustomString.byGender(R.array.my_child, mGender, getApplicationContext()));
  }

  private void setClickListeners() {
    View.OnClickListener onMyChildClick = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Opens the child form and closes this chooser.
        Intent intent = new Intent(mThis, IG_AddChildActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
      }
    };

    View.OnClickListener onDeviceClick = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        Intent intent = new Intent(mThis, IG_PresetOverviewActivity.class);
        // Sends the default age, gender key "0" and name "NA", and selects the default protected
        // profile where a new child's id would go; this screen stays open.
        intent.putExtra(Intent.EXTRA_TEXT, Constants.s_defaultProfileAge);
        intent.putExtra("PROFILE_GENDER", "0");
        intent.putExtra("PROFILE_NAME", "NA");
        Constants.s_selectedChildProfileId = Constants.s_defaultProtectedProfileId;
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
      }
    };

    // Each option's image, title and explanation share one listener, so tapping any of them does
    // the same thing.
    findViewById(R.id.my_child_image).setOnClickListener(onMyChildClick);
    findViewById(R.id.my_child_title_text).setOnClickListener(onMyChildClick);
    findViewById(R.id.my_child_explain_text).setOnClickListener(onMyChildClick);

    findViewById(R.id.family_device_image).setOnClickListener(onDeviceClick);
    findViewById(R.id.family_device_title_text).setOnClickListener(onDeviceClick);
    findViewById(R.id.family_device_explain_text).setOnClickListener(onDeviceClick);
  }
}
