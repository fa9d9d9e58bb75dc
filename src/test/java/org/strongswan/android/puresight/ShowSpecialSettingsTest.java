/*
 * Starts ShowSpecialSettings with a fresh token kept before each test, then waits for the loading
 * indicator to disappear. That marks the end of the request whether it succeeded or failed. One
 * test sets the manufacturer and reads each adapter row back as a title (prefixed "# ") or a step,
 * then taps a step with a link and the OK button. The other points the request at a host that does
 * not resolve and checks the error dialog. Both tests rely on Constants.s_dReqDomainId being 1 on
 * entry.
 */
package org.strongswan.android.puresight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.strongswan.android.R;

/**
 * ShowSpecialSettings against the stub server, which answers by the device's manufacturer
 * (stubs/stubserver/data/special_settings.json).
 */
@RunWith(RobolectricTestRunner.class)
public class ShowSpecialSettingsTest {

    /** The request needs the token that the parent's password check keeps. */
    @Before
    public void keepToken() throws Exception {
        // Reuses PuresightApiTest's helper, which asks the stub's password check for a new token
        // for the seeded parent account.
        AuthTokenManager.getInstance().saveAuthOTP(PuresightApiTest.newToken());
    }

    private static ShowSpecialSettings start() throws InterruptedException {
        ShowSpecialSettings activity = Robolectric.buildActivity(ShowSpecialSettings.class).setup().get();
        // The failing-request test also waits here, so the indicator has to be hidden after a
        // failed request as well.
        PS_LoginTest.await(() -> activity.findViewById(R.id.loading_indication).getVisibility() == View.GONE);
        return activity;
    }

    @Test
    public void listsEachTaskTitleThenItsStepsAndOkReturnsToLauncher() throws Exception {
        // The stub picks its answer by manufacturer, so this has to be set before the activity
        // sends its request.
        ShadowBuild.setManufacturer("Xiaomi");
        ShowSpecialSettings activity = start();

        assertEquals("Xiaomi phones need two more settings",
                ((TextView) activity.findViewById(R.id.settings_sub_title)).getText().toString());
        ListView list = activity.findViewById(R.id.item_list);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter inflate a new row each time, so no row is
            // reused between positions.
            View row = adapter.getView(i, null, list);
            TextView title = row.findViewById(R.id.special_settings_item_title);
            TextView text = row.findViewById(R.id.special_settings_item_text);
            // The adapter shows a header in the title view and hides the text view, and the
            // reverse for a step.
            rows.add(title.getVisibility() == View.VISIBLE ? "# " + title.getText() : text.getText().toString());
        }
        assertEquals(Arrays.asList("# Allow autostart", "Open Security and tap Permissions",
                "Turn on Autostart for this app", "# Lock the app in recent apps",
                "Open recent apps and pull this app down"), rows);

        // a step with a link opens it
        adapter.getView(2, null, list).performClick();
        // Row 2 is the step "Turn on Autostart for this app"; its link is the one opened. Each
        // getNextStartedActivity call takes the next started intent in turn, so the later call
        // sees only the intent from the OK button.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://e1parentappapi.vendor.example/help/xiaomi-autostart.html", opened.getDataString());

        activity.findViewById(R.id.ok_button).performClick();
        assertEquals(PS_Launcher.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The OK button finishes the activity after starting the launcher.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedRequestShowsServerConnectionDialog() throws Exception {
        // no host of domain 2 resolves, so the request fails
        Constants.s_dReqDomainId = 2;
        try {
            ShowSpecialSettings activity = start();
            // The failure shows a dialog whose message view holds the server_connection string.
            assertEquals(activity.getString(R.string.server_connection), ((TextView) ShadowDialog.getLatestDialog()
                    .findViewById(R.id.error_dialog_message)).getText().toString());
        } finally {
            // Put back so later tests, including PuresightApiTest's, reach the stub's domain 1
            // again.
            Constants.s_dReqDomainId = 1;
        }
    }
}
