package org.strongswan.android.puresight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;
import org.strongswan.android.R;
import org.strongswan.android.utils.VpnMonitor;
import org.strongswan.android.utils.VpnProfileHelper;

@RunWith(RobolectricTestRunner.class)
public class VpnControllActivityTest
{
	private static void clickOk(Activity activity)
	{
		ArrayList<View> ok = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(ok, "OK", View.FIND_VIEWS_WITH_TEXT);
		ok.get(0).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void okWithConsentConnectsTheAppProfile()
	{
		Application app = RuntimeEnvironment.getApplication();
		PuresightAPI.getInstance(app).changeAppState(2);
		Robolectric.buildActivity(PS_Launcher.class).setup();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(VpnControllActivity.class.getName(), next.getComponent().getClassName());

		ShadowVpnService.setPrepareResult(null);
		VpnControllActivity activity = Robolectric.buildActivity(VpnControllActivity.class, next).setup().get();
		clickOk(activity);
		assertEquals(VpnProfileHelper.getProfile().getUUID(), VpnMonitor.getInstance().getService().getProfile().getUUID());
		assertEquals(103, PuresightAPI.getInstance(app).getAppState());
		assertEquals(PS_Launcher.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void refusedConsentShowsTheMessage()
	{
		ShadowVpnService.setPrepareResult(new Intent("vpn.CONSENT"));
		VpnControllActivity activity = Robolectric.buildActivity(VpnControllActivity.class).setup().get();
		clickOk(activity);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.error_dialog_message);
		assertEquals(activity.getString(R.string.vpn_not_supported_no_permission), message.getText().toString());
	}

	@Test
	public void okAgainWhileConnectedMarksTheReconnect() throws Exception
	{
		ShadowVpnService.setPrepareResult(null);
		clickOk(Robolectric.buildActivity(VpnControllActivity.class).setup().get());
		clickOk(Robolectric.buildActivity(VpnControllActivity.class).setup().get());
		Field info = VpnMonitor.class.getDeclaredField("mProfileInfo");
		info.setAccessible(true);
		assertTrue(((Bundle) info.get(VpnMonitor.getInstance())).getBoolean("RECONNECT"));
	}
}
