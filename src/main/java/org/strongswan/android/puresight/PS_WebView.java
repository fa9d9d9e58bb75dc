/*
 * Full-screen activity that shows one web page. It reads an optional title and URL from the
 * launching intent's extras and loads the URL in the layout's WebView. A loading indicator is
 * shown until the page finishes. Back returns to PS_Launcher.
 */
package org.strongswan.android.puresight;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.strongswan.android.R;

public class PS_WebView extends Activity
{
	public static final String KEY_URL = "com.puresight.purebrowser.WEB_URL";
	public static final String KEY_TITLE = "com.puresight.purebrowser.WEB_VIEW_TITLE";
	
	private static final String TAG = "PS_WebView";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ps_webview);

		// set title
		String keyTitle = getIntent().getStringExtra(KEY_TITLE);
		if (!TextUtils.isEmpty(keyTitle))
		{
			setTitle(keyTitle);
		}

		// open url
		String keyUrl = getIntent().getStringExtra(KEY_URL);
		// With no URL extra the WebView stays blank and the loading indicator is never shown.
		if (!TextUtils.isEmpty(keyUrl))
		{
		    PSUtils.logMessage(TAG, "Loading url:\n" + keyUrl);
			findViewById(R.id.loading_indication).setVisibility(View.VISIBLE);

			WebView webView = (WebView) findViewById(R.id.webview);
			webView.loadUrl(keyUrl);
			webView.setInitialScale(40);
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setUseWideViewPort(true);
			// The client is attached after loadUrl. Its onPageFinished hides the indicator that
			// was made visible above.
			webView.setWebViewClient(new WebViewClient()
			{
				@Override
				public void onPageFinished(WebView view, String url)
				{
					PSUtils.logMessage(TAG, "Loaded url:\n" + url);
					findViewById(R.id.loading_indication).setVisibility( View.GONE );
				}
			});
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Intent intent = new Intent(this.getApplicationContext(), PS_Launcher.class);
		// CLEAR_TOP closes any activities above an existing PS_Launcher in the task instead of
		// stacking a new one on top.
		startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		finish();
	}
}
