package org.strongswan.android.SplashScreen;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.strongswan.android.R;

import java.util.Locale;

import org.json.JSONObject;
import org.strongswan.android.puresight.PS_Launcher;
import org.strongswan.android.puresight.PuresightAPI;
import org.strongswan.android.puresight.IG_HttpRequest;
import org.strongswan.android.puresight.PSUtils;

/**
 * Splash screen activity.
 * <p> Fetches and presents a disclosure message popup, then continues to the launcher.
 */
public class SplashScreenActivity extends Activity
{

    // Disclosure message content
    private Spanned DisclosureBody = null;

    //The text of the agree button on the disclosure dialog
    private Spanned DisclosureDialogButtonText = null;

    /**
     * Fetch this user's disclosure message from the server.
     *
     * @param progressHandler A handler to notify when the operation is complete.
     */
    private void fetchDisclosureMessage(Handler progressHandler)
    {
        // Runs on a worker thread. Every path posts exactly one message: 0 means the text is
        // ready, 1 means no usable reply, 2 means an exception such as a missing JSON key or bad
        // Base64.
        try
        {
            // Prepare message JSON
            JSONObject jsonRequest = new JSONObject();
            jsonRequest.put("productId", getApplicationContext().getResources().getInteger(R.integer.ps_brand_id))
                    .put("langId", getApplicationContext().getResources().getString(R.string.language_id));

            // Send message and get reply
            String contactServer = "https://e" + (getApplicationContext().getResources().getInteger(R.integer.ps_brand_id) + getApplicationContext().getResources().getInteger(R.integer.ps_apk_domain_diff)) + "enforcerappapi.vendor.example/cgi-bin/EnforcerAppApi/GetDisclosurePopUpMessage.py?data=%s";
            IG_HttpRequest request = new IG_HttpRequest(false);
            // The request JSON is substituted into the %s query parameter. Locale.US keeps the
            // formatting independent of the device locale.
            String host = String.format(Locale.US, contactServer, jsonRequest.toString());

            boolean sent = request.sendRequest(host, false, null);
            String body = request.getResponse();
            if (sent && body != null)
            {
                JSONObject jsonReply = new JSONObject(body);
                // Only status 0 counts as success. Any other value falls back to skipping the
                // dialog.
                if (jsonReply.getJSONObject("status").getLong("status") == 0)
                {
                    // Parse message
                    JSONObject jsonDisclosureMessage = jsonReply.getJSONObject("popupMessage");
                    // Both fields arrive as Base64-encoded HTML. They are decoded with the
                    // platform default charset and then rendered as spans.
                    DisclosureBody = Html.fromHtml(new String(Base64.decode(jsonDisclosureMessage.getString("body"), Base64.DEFAULT)));
                    DisclosureDialogButtonText = Html.fromHtml(new String(Base64.decode(jsonDisclosureMessage.getString("button"), Base64.DEFAULT)));
                    // Both fields are assigned before this message is sent, so the handler can
                    // read them when it shows the dialog.
                    progressHandler.sendEmptyMessage(0);
                }
                else
                {
                    progressHandler.sendEmptyMessage(1);
                }
            }
            else
            {
                progressHandler.sendEmptyMessage(1);
            }
        }
        catch (Exception e)
        {
            PSUtils.logException("SplashScreenActivity", "Get device special settings  failed", e);
            progressHandler.sendEmptyMessage(2);
        }
    }

    /***
     * Called when the user backs out of the disclosure message dialog.
     *
     * @param dialogInterface  The cancelled dialog.
     */
    private void onDisclosureCancelled(DialogInterface dialogInterface)
    {
        // Backing out - ending this activity
        finish();
    }

    /***
     * Called when the user acknowledges the disclosure message dialog.
     *
     * @param dialog  The dismissed dialog.
     * @param view The clicked button's View.
     */
    private void onDisclosureAgreed(Dialog dialog, View view)
    {
        // Disclosure accepted
        dialog.dismiss();

        // Continue to the launcher
        startActivity(new Intent(this, PS_Launcher.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));

        // End this activity
        finish();
    }

    /**
     * starts fetching this user's disclosure message
     */
    private void startFetchingDisclosure()
    {
        findViewById(R.id.loading_indication).setVisibility(View.VISIBLE);
        findViewById(R.id.loading_text).setVisibility(View.VISIBLE);
        // A no-argument Handler binds to the looper of the creating thread (here the main thread),
        // so handleMessage can touch views and start activities.
        Handler progressHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // Any non-zero result, whether a failed reply or an exception, skips the
                // disclosure.
                if (msg.what == 0)
                {
                    // Show disclosure dialog
                    showDisclosureDialog();
                }
                else
                {
                    // An error occurred, send the user to the launcher directly without showing the disclosure dialog
                    startActivity(new Intent(SplashScreenActivity.this, PS_Launcher.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    finish();
                }
            }
        };
        // The network call stays off the main thread, which would otherwise throw
        // NetworkOnMainThreadException.
        new Thread(() -> fetchDisclosureMessage(progressHandler)).start();
    }

    /**
     * Displays the disclosure message dialog on top of the splash screen.
     */
    private void showDisclosureDialog()
    {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);

        Dialog dialog = new Dialog(SplashScreenActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Tapping outside does not dismiss the dialog. Back still cancels it, and that finishes
        // the activity.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(R.layout.splash_screen_disclosure_dialog);
        // Clears the default window background so only the layout's own drawing shows.
        dialog.getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);

        WindowManager.LayoutParams windowAttribs = dialog.getWindow().getAttributes();
        windowAttribs.gravity = Gravity.TOP;
        // Fits the dialog between the logo and the footer. With a 1080x1920 screen, a 400 px logo
        // and a 200 px footer, y=400, height=1320 and width=1020. This needs measured views, so it
        // must run after layout.
        windowAttribs.y = findViewById(R.id.logo).getMeasuredHeight();
        windowAttribs.height = size.y - windowAttribs.y - findViewById(R.id.footer).getMeasuredHeight();
        windowAttribs.width = size.x - 60;

        ((TextView) dialog.findViewById(R.id.dialog_body)).setText(DisclosureBody);
        ((TextView) dialog.findViewById(R.id.button_agree)).setText(DisclosureDialogButtonText);

        // Set user participation dismiss listener
        dialog.setOnCancelListener(this::onDisclosureCancelled);
        String languageId = getApplicationContext().getString(R.string.language_id);
        switch (languageId)
        {
            // Language ids "1" and "13" get a left-side scrollbar. Every other id keeps the
            // default position.
            case "1":
            case "13":
                // For these languages the scrollbar is placed on the left side
                dialog.findViewById(R.id.body_scroller).setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
                break;
        }
        // Add a listener to the user participation button
        dialog.findViewById(R.id.button_agree).setOnClickListener(view -> onDisclosureAgreed(dialog, view));
        // Show the dialog
        if (!isFinishing())
        {
            // The loading indicators are hidden only when the dialog is actually shown. If the
            // activity is finishing, nothing is displayed.
            findViewById(R.id.loading_indication).setVisibility(View.GONE);
            findViewById(R.id.loading_text).setVisibility(View.GONE);
            dialog.show();
        }
    }

    /**
     * To show a popup dialog, we need the measurements of an image imported via layout.
     * However, before layout has taken place, these measurements are not relevant.
     * This method adds a first draw listener, so we will display the popup only when the logo image's
     * drawn.
     */
    private void showDialogWhenLaidOut()
    {
        ImageView logo = (ImageView) findViewById(R.id.logo);
        logo.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
        {
            @Override
            public boolean onPreDraw()
            {
                // Clean up this listener.
                logo.getViewTreeObserver().removeOnPreDrawListener(this);
                showDisclosureDialog();
                // Returning true lets the current frame draw.
                return true;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Any app state other than 100 bypasses the splash and disclosure entirely. CLEAR_TASK
        // keeps Back from returning here.
        if (PuresightAPI.getInstance(getApplicationContext()).getAppState() != 100)
        {
            startActivity(new Intent(this, PS_Launcher.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
            return;
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash_screen_activity);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // If the text was already fetched, it is shown again without a new request. Because
        // onResume can run before layout, it waits for the first draw.
        if ((DisclosureBody != null) && (DisclosureDialogButtonText != null))
        {
            showDialogWhenLaidOut();
        }
        else
        {
            startFetchingDisclosure();
        }
    }
}
