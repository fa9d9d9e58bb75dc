/*
 * The test builds the activity that the package's launch intent names and waits for a dialog. It
 * clicks the agree button, then opens the activity started as a result and the activity that one
 * starts. It expects the second of these to be PS_Login.
 */
package org.strongswan.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.strongswan.android.puresight.PS_LoginTest.await;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.strongswan.android.puresight.PS_Login;

/**
 * Starts the app as the device's launcher does and follows it to its first screen; prints each screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    private Activity open(Intent intent) throws Exception {
        // setup runs create, start and resume, so any startActivity call during these is recorded
        // on the shadow application. The intent must name a component, or getComponent gives null
        // and the test fails here.
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        return activity;
    }

    @Test
    public void launcherIntentShowsTheDisclosureThenTheLoginScreen() throws Exception {
        Intent launch = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
        open(launch);
        // getLatestDialog is null until a dialog has been shown, so the wait keeps the next line
        // from dereferencing null.
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog disclosure = ShadowDialog.getLatestDialog();
        System.out.println("Disclosure: " + ((TextView) disclosure.findViewById(R.id.dialog_body)).getText());
        disclosure.findViewById(R.id.button_agree).performClick();
        open(shadowOf(mApp).getNextStartedActivity());
        // getNextStartedActivity takes the recorded intents in the order they were started.
        Activity first = open(shadowOf(mApp).getNextStartedActivity());
        assertEquals(PS_Login.class, first.getClass());
    }
}
