/*
 * Runs PuresightAPI against the stub server under Robolectric: a login the licence check refuses,
 * an account creation for a taken address, a timeout when the host does not resolve, a state
 * change from a worker thread, and a kept token used by a parent-app request. Each test adds a
 * recording listener and waits for its first callback. Constants.s_dReqDomainId is static and
 * shared with other test classes, so the test that changes it restores it in finally.
 */
package org.strongswan.android.puresight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.strongswan.android.R;

@RunWith(RobolectricTestRunner.class)
public class PuresightApiTest
{
    /** Records the callbacks as a screen such as PS_Login gets them. */
    private static class Listener implements PuresightAPIListener
    {
        /**
         * Boxed types stay null until their callback runs, which is how waitFor tells that an
         * answer has arrived.
         */
        Integer code;
        String message;
        boolean expired;
        Integer state;
        public void regProgress(int regStep, String description) { code = regStep; message = description; }
        public void regExpired() { expired = true; }
        public void appStateChanged(int stateCode) { state = stateCode; }
        public void serviceFailedStart() {}
    }

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final PuresightAPI mApi = PuresightAPI.getInstance(mContext);

    /** A new token for the seeded parent account, from the stub's CheckAccountPassword. */
    static String newToken() throws Exception
    {
        IG_HttpRequest check = new IG_HttpRequest(false);
        // The password is encoded as registerDevice encodes it; Base64 may hold '+', which a query
        // would read as a space, so it is escaped to %2B.
        assertTrue(check.sendRequest("https://e1upp.filter-service.example/cgi-bin/CheckAccountPassword.py?email=parent%40mail.example&password="
                + PuresightAPI.getInstance(RuntimeEnvironment.getApplication()).GetEncryptedPassword("pass1234").replace("+", "%2B") + "&productId=1&accountId=1001", false, null));
        // The token is read from the CGI_MESSAGES attribute, as registerDevice does, and is ""
        // when the reply has none.
        return new IG_ParseRequestResponse(check.getResponse()).getResponseAttributeValue("CGI_MESSAGES", "token", "");
    }

    private Listener listen()
    {
        Listener listener = new Listener();
        mApi.addServiceListener(listener);
        return listener;
    }

    private static void waitFor(Listener listener) throws InterruptedException
    {
        // Returns once either regProgress or appStateChanged has set its field.
        PS_LoginTest.await(() -> listener.code != null || listener.state != null);
    }

    @Test
    public void licenceCheckRefusesRegistrationAsExpired() throws Exception
    {
        mApi.changeAppState(0);
        // Running the posted appStateChanged(0) now keeps it from reaching the listener added
        // next; otherwise listener.state would be set and waitFor would return before the refusal
        // arrives.
        shadowOf(Looper.getMainLooper()).idle();
        Listener listener = listen();
        mApi.loginUser("parent@mail.example", "pass1234", "", 9);
        waitFor(listener);
        assertEquals(Integer.valueOf(Constants.eExpired), listener.code);
        assertEquals(mContext.getString(R.string.reg_error_expired), listener.message);
        assertTrue(listener.expired);
        // A refusal returns before changeAppState(2), so the state set above is kept.
        assertEquals(0, mApi.getAppState());
    }

    @Test
    public void takenAddressIsAlreadyExists() throws Exception
    {
        Listener listener = listen();
        mApi.registerNewUser("parent@mail.example", "pass1234", "Q", "A", "");
        waitFor(listener);
        // registerNewUser turns the PS_ACCOUNT_ALREADY_SET status into eAlreadyExists and returns
        // before registerDevice runs.
        assertEquals(Integer.valueOf(Constants.eAlreadyExists), listener.code);
    }

    @Test
    public void noServerIsTimeout() throws Exception
    {
        Listener listener = listen();
        // e2upp.service.example is not in the hosts file, so it does not resolve
        Constants.s_dReqDomainId = 2;
        try
        {
            mApi.loginUser("parent@mail.example", "pass1234", "", 9);
            waitFor(listener);
        }
        finally
        {
            Constants.s_dReqDomainId = 1;
        }
        // sendRequest reports eTimeout when the request fails or the response is null.
        assertEquals(Integer.valueOf(Constants.eTimeout), listener.code);
        assertEquals(mContext.getString(R.string.error_connection_timeout), listener.message);
    }

    @Test
    public void appStateIsKeptAndToldOnTheMainThread() throws Exception
    {
        Listener listener = listen();
        // changeAppState stores the state at once and posts the listener call to the main looper,
        // so the call still reaches the listener on the main thread.
        Thread worker = new Thread(() -> mApi.changeAppState(103));
        worker.start();
        worker.join();
        waitFor(listener);
        assertEquals(Integer.valueOf(103), listener.state);
        // Reads the stored value straight from shared preferences to show it was kept.
        assertEquals(103, mContext.getSharedPreferences("PS_Preferences", Context.MODE_PRIVATE).getInt("appState", -1));
    }

    @Test
    public void keptTokenReachesParentAppRequests() throws Exception
    {
        AuthTokenManager.getInstance().saveAuthOTP(newToken());

        // Unlike the registration requests, this one is built with the no-argument constructor;
        // the kept token must travel with it for the reply's status to be 0.
        IG_HttpRequest request = new IG_HttpRequest();
        assertTrue(request.sendRequest("https://e1parentappapi.vendor.example/cgi-bin/ParrentAppAPI-v2/GetChildDeviceSpecialSettings.py?data={\"manufacturer\":\"x\"}", false, null));
        assertEquals(0, new IG_ParseRequestResponse(request.getResponse(), Constants.eJsonRequest).getRequestStatus());
    }
}
