/*
 * Transparent, title-less activity that enters picture-in-picture as soon as it is created and
 * again on restart, then finishes itself 300 ms after the system reports PIP mode. The static
 * mCurrentScreen holds the latest instance, so finishCurrent() or the delayed callback can close
 * it; every onCreate overwrites it. Below API level O, enterPIPMode does nothing, so only
 * finishCurrent closes the screen.
 */
package org.strongswan.android.puresight;

import android.app.PictureInPictureParams;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Rational;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import org.strongswan.android.R;

public class IG_BlockPIPActivity extends AppCompatActivity
{
	static private final String TAG = "PS_BlockPIPActivity";
	/**
	 * Set in onCreate and cleared by finishCurrent and by the delayed close; it refers to the most
	 * recently created instance only.
	 */
	private static IG_BlockPIPActivity mCurrentScreen = null;	

	static public void finishCurrent()
	{
		if( mCurrentScreen != null )
		{
			mCurrentScreen.finish();
		}
		mCurrentScreen = null;
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		getSupportActionBar().hide();

		mCurrentScreen = this;

		// The translucent bars, together with the transparent root background set below, let
		// whatever is underneath show through this window.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
				WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

		setContentView( R.layout.pip_blocking_activity );

		View view = findViewById( R.id.relRoot ).getRootView();
		view.setBackgroundColor( ContextCompat.getColor( getApplicationContext(), R.color.transparent ) );

		enterPIPMode();

	}

	private void enterPIPMode()
	{
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
		{
			try
			{
				// Any exception from building the 4:3 parameters or from entering PIP is logged
				// and ignored, and the activity stays where it is.
				Rational aspectRatio = new Rational( 4, 3 );
				PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
				builder.setAspectRatio( aspectRatio );
				enterPictureInPictureMode( builder.build() );
			}
			catch( Exception e )
			{
				PSUtils.logException( TAG, "enterPIPMode: ", e );
			}
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Returning from the stopped state puts the activity back into PIP, which triggers the
		// delayed close again.
		enterPIPMode();
	}

	@Override
	public void onPictureInPictureModeChanged( boolean isInPictureInPictureMode,
			Configuration newConfig )
	{
		if( isInPictureInPictureMode )
		{
			// Close the current activity shortly after it entered PIP mode.
			if( mCurrentScreen != null )
			{
				// The no-argument Handler posts to this thread's looper, so the finish runs on the
				// UI thread; the null check is repeated because finishCurrent may clear the field
				// during the 300 ms, and the callback finishes whichever instance is current at
				// that moment.
				new Handler().postDelayed( () -> {
					if( mCurrentScreen != null )
					{
						mCurrentScreen.finish();
					}
					mCurrentScreen = null;

				}, 300 );				
			}
		}
	}
}
