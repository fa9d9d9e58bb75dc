/*
 * Exercises helper classes one at a time: the XML and JSON reply parser and its status codes, the
 * HTTP request and its token rule, the crash handler's fallback, enum code lookups, file write and
 * read, email and device name rules, gender-based strings, bitmap cropping and the typeface cache.
 * Tests that make requests go through the stub server.
 */
package org.strongswan.android.puresight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.strongswan.android.R;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest
{
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void statusMapsDifferFromXmlToJson() throws Exception
    {
        // The XML status name PS_INVALID_PASSWORD maps to 21.
        assertEquals(21, new IG_ParseRequestResponse("<CGI_MESSAGES status=\"PS_INVALID_PASSWORD\"/>").getRequestStatus());
        // an unknown status tag is passed over; the first mapped one counts
        assertEquals(3, new IG_ParseRequestResponse("<R><CGI_MESSAGES status=\"X\"/><CGI_MESSAGES status=\"PS_ACCOUNT_INACTIVE\"/></R>").getRequestStatus());
        // A numeric status in XML is read as that number, 7 here.
        assertEquals(7, new IG_ParseRequestResponse("<CGI_MESSAGES status=\"7\"/>").getRequestStatus());
        // JSON status codes go through a map of their own: 7 turns into 22 and 3 into 7, unlike
        // the XML form.
        assertEquals(22, new IG_ParseRequestResponse("{\"status\":{\"status\":7}}", Constants.eJsonRequest).getRequestStatus());
        assertEquals(7, new IG_ParseRequestResponse("{\"status\":{\"status\":3}}", Constants.eJsonRequest).getRequestStatus());
    }

    @Test
    public void attributesAreFoundAgainAfterReset() throws Exception
    {
        IG_ParseRequestResponse reply = new IG_ParseRequestResponse(
                "<CGI_MESSAGES status=\"SUCCEEDED\"><DATA valid=\"1\" accountId=\"1001\"/><P a=\"1\"/><P a=\"1\"/><P a=\"2\" b=\"x\"/></CGI_MESSAGES>");
        assertEquals(0, reply.getRequestStatus());
        assertEquals(1001, reply.getResponseAttributeValue_int("DATA", "accountId", -1));
        HashSet<String> values = new HashSet<String>();
        // Each P element gives one entry made of its name:value* pairs, so the two equal P
        // elements collapse into a single "a:1*" in the set.
        assertTrue(reply.getResponseSetValue("P", values));
        assertEquals(new HashSet<String>(Arrays.asList("a:1*", "a:2*b:x*")), values);
        // After the set walk the DATA lookup returns the default, as the parser keeps its place in
        // the reply; reset() lets the same lookup find the value again.
        assertEquals("none", reply.getResponseAttributeValue("DATA", "valid", "none"));
        reply.reset();
        assertEquals("1", reply.getResponseAttributeValue("DATA", "valid", "none"));
        assertTrue(reply.getResponseAttributeValue_bool("DATA", "valid", false));
        // A tag that is not present gives back the default passed in, true here.
        assertTrue(reply.getResponseAttributeValue_bool("NONE", "valid", true));
    }

    @Test
    public void tokenIsNeededUnlessTheUrlHasOne() throws Exception
    {
        String settings = "https://e1parentappapi.vendor.example/cgi-bin/ParrentAppAPI-v2/GetChildDeviceSpecialSettings.py?";
        IG_HttpRequest request = new IG_HttpRequest();
        // With no token in the URL and none kept, the request is not sent and no response is left
        // behind.
        assertFalse(request.sendRequest(settings + "data={}", false, null));
        assertNull(request.getResponse());

        String token = PuresightApiTest.newToken();
        // no token is kept, so only the one in the URL can reach the server
        assertTrue(request.sendRequest(settings + "token=" + token + "&data={}", false, null));
        assertEquals(0, new IG_ParseRequestResponse(request.getResponse(), Constants.eJsonRequest).getRequestStatus());
        // a later request that cannot be sent does not report the earlier one
        assertFalse(request.sendPostRequest(settings + "data={}", new HashMap<String, String>()));
        // The failed post clears the response, so getResponse never returns the earlier reply.
        assertNull(request.getResponse());
    }

    @Test
    public void crashWithoutRestartGoesToThePreviousHandler() throws Exception
    {
        // more than ten starts since the last reset, and a crash at once: no restart
        PS_PreferenceHandler.getInstance(mContext).putLongToPreference("RETRIES_COUNT_RESET", 10);
        final Throwable[] passed = {null};
        // The handler installed before PSExceptionHandler is what it must pass the crash on to, so
        // it records what it receives.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passed[0] = e);
        // The constructor is not public, so it is reached by reflection.
        Constructor<PSExceptionHandler> create = PSExceptionHandler.class.getDeclaredConstructor(Context.class);
        create.setAccessible(true);
        Throwable crash = new RuntimeException("crash");
        create.newInstance(mContext).uncaughtException(Thread.currentThread(), crash);
        // The very same Throwable is passed on, not a wrapped one.
        assertSame(crash, passed[0]);
    }

    @Test
    public void enumCodesAndUnknownFallbacks()
    {
        assertEquals(Constants.IG_ServerNotificationsEnum.MOMMY_TIME_TURN_OFF, Constants.IG_ServerNotificationsEnum.fromInteger(122));
        assertEquals(Constants.IG_ServerNotificationsEnum.MOMMY_TIME_TURN_ON, Constants.IG_ServerNotificationsEnum.fromInteger(123));
        // Codes without a match fall back to the NA or UNKNOWN value of each enum, as the lines
        // below show for 1 and 5.
        assertEquals(Constants.IG_ServerNotificationsEnum.IG_SERVER_NOTIFICATION_NA, Constants.IG_ServerNotificationsEnum.fromInteger(1));
        assertEquals(Constants.Gender.GIRL, Constants.Gender.fromKey(2));
        assertEquals(Constants.Gender.UNKNOWN, Constants.Gender.fromKey(5));
        assertEquals(Constants.IG_GeoFenceStatusEnum.IG_GEO_FENCE_STATUS_NA, Constants.IG_GeoFenceStatusEnum.fromInteger(5));
    }

    @Test
    public void fileIsReplacedAndReadWithoutLineBreaks()
    {
        // A file that does not exist reads as an empty string.
        assertEquals("", Constants.readFromFile(mContext, "helpers.txt"));
        Constants.writeToFile(mContext, "helpers.txt", "old text");
        Constants.writeToFile(mContext, "helpers.txt", "a\nb");
        // The second write replaced the first, and the line break is dropped when reading, so
        // "a\nb" comes back as "ab".
        assertEquals("ab", Constants.readFromFile(mContext, "helpers.txt"));
    }

    @Test
    public void emailAndDeviceNameRules()
    {
        assertTrue(PSUtils.validateEmail("parent@mail.example"));
        // A one-letter top-level domain and a space in the local part are both refused.
        assertFalse(PSUtils.validateEmail("parent@mail.e"));
        assertFalse(PSUtils.validateEmail("par ent@mail.example"));
        ShadowBuild.setManufacturer("xiaomi");
        ShadowBuild.setModel("xiaomi Mi 9");
        // The manufacturer is capitalized and not repeated when the model already starts with it,
        // so "xiaomi" and "xiaomi Mi 9" give "Xiaomi Mi 9".
        assertEquals("Xiaomi Mi 9", PSUtils.getDeviceName());
        assertTrue(XIAOMICheck.isXiaomi());
        ShadowBuild.setManufacturer("acme");
        ShadowBuild.setModel("X1");
        assertEquals("Acme X1", PSUtils.getDeviceName());
        assertFalse(XIAOMICheck.isXiaomi());
        // Decoding with flag 0, Base64.DEFAULT, gives back the input, the trailing newline
        // included.
        assertEquals("Acme X1\n", new String(android.util.Base64.decode(PSUtils.encodeBase64("Acme X1\n"), 0)));
    }

    @Test
    public void stringsByGenderAndChildName()
    {
        assertEquals("My daughter", IG_CustomString.byGender(R.array.my_child, Constants.Gender.GIRL, mContext));
        assertEquals("My child", IG_CustomString.byGender(R.array.my_child, Constants.Gender.NA_AKA_IT, mContext));
        // A null gender takes the same string as a boy, and a resource id of 0 gives null.
        assertEquals("My son", IG_CustomString.byGender(R.array.my_child, null, mContext));
        assertNull(IG_CustomString.byGender(0, Constants.Gender.BOY, mContext));
        // Every %pn in the text is replaced, not only the first.
        assertEquals("Dana, Dana", IG_CustomString.insertChildName("%pn, %pn", "Dana"));
    }

    @Test
    public void pictureIsCroppedToItsShorterSide()
    {
        Bitmap wide = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        // A 300 by 200 bitmap is cut to a 200 by 200 square from its shorter side, and the circle
        // mask keeps that height.
        Bitmap square = IG_BitmapUtils.centerSquare(wide);
        assertEquals(200, square.getWidth());
        assertEquals(200, square.getHeight());
        assertEquals(200, IG_BitmapUtils.maskToCenteredCircle(wide).getHeight());
    }

    @Test
    public void typefacesAreCachedFailuresAreNot()
    {
        assertSame(IG_TypefaceCache.get(mContext.getAssets(), "ps/fonts/DejaVuSans.ttf"),
                IG_TypefaceCache.get(mContext.getAssets(), "ps/fonts/DejaVuSans.ttf"));
        // A font that cannot be loaded gives null, and is not cached.
        assertNull(IG_TypefaceCache.get(mContext.getAssets(), "ps/fonts/none.ttf"));
    }
}
