package org.strongswan.android.puresight;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.strongswan.android.R;
import org.strongswan.android.logic.StrongSwanApplication;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The app state, the account and the brand settings, and the registration of this device at the
 * server. State and account are kept in preferences. Listeners hear of results on the main thread.
 */
public class PuresightAPI
{
    private static final String TAG = "PS_PuresightAPI";

    private static final String KEY_APP_STATE = "appState";
    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_ALMOST_DONE_COMPLETED = "almostDoneCompleted";
    private static final String KEY_CONFIG_PREFIX = "config_";

    /**
     * The state of a new install: the disclosure was not accepted yet.
     */
    private static final int APP_STATE_NEW_INSTALL = 100;
    private static final int APP_STATE_REGISTERED = 2;

    private static PuresightAPI mInstance = null;

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<PuresightAPIListener> mListeners = new CopyOnWriteArrayList<PuresightAPIListener>();

    private PuresightAPI(Context context)
    {
        mContext = context;
        Constants.s_installationType = context.getResources().getInteger(R.integer.ps_installation_type);
    }

    /**
     * One instance per application. A context that has no base context yet (an activity's field
     * initializer) stands for the running application.
     */
    public static synchronized PuresightAPI getInstance(Context context)
    {
        Context appContext;
        if ((context instanceof ContextWrapper) && (((ContextWrapper) context).getBaseContext() == null))
            appContext = StrongSwanApplication.getContext().getApplicationContext();
        else
            appContext = context.getApplicationContext();

        if ((mInstance == null) || (mInstance.mContext != appContext))
            mInstance = new PuresightAPI(appContext);
        return mInstance;
    }

    private PS_PreferenceHandler getPreferences()
    {
        return PS_PreferenceHandler.getInstance(mContext);
    }

    public void addServiceListener(PuresightAPIListener listener)
    {
        mListeners.addIfAbsent(listener);
    }

    public void removeServiceListener(PuresightAPIListener listener)
    {
        mListeners.remove(listener);
    }

    public int getAppState()
    {
        return getPreferences().getInteger(KEY_APP_STATE, APP_STATE_NEW_INSTALL);
    }

    /**
     * Stores the state, then tells the listeners on the main thread.
     */
    public void changeAppState(final int appState)
    {
        getPreferences().putIntToPreference(KEY_APP_STATE, appState);
        mMainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (PuresightAPIListener listener : mListeners)
                    listener.appStateChanged(appState);
            }
        });
    }

    /**
     * The location step is done: state 103 moves on to 105. Other states stay.
     */
    public void prepareAccessibilityAction()
    {
        if (getAppState() == 103)
            changeAppState(105);
    }

    public int GetBrandId()
    {
        return mContext.getResources().getInteger(R.integer.ps_brand_id);
    }

    /**
     * A Constants.IG_LoginFormatEnum value.
     */
    public int CheckEmailFormat()
    {
        return mContext.getResources().getInteger(R.integer.ps_login_format);
    }

    public boolean ShowCreateNewUser()
    {
        return mContext.getResources().getBoolean(R.bool.ps_show_create_new_user);
    }

    public boolean GetIsLoginPasswordRequired()
    {
        return mContext.getResources().getBoolean(R.bool.ps_login_password_required);
    }

    public int getAccount()
    {
        return getPreferences().getInteger(KEY_ACCOUNT, Constants.PS_DEFAULT_ACCOUNT_ID);
    }

    public void setAccount(int accountId)
    {
        getPreferences().putIntToPreference(KEY_ACCOUNT, accountId);
    }

    public void SetConfigData(String section, String key, String value)
    {
        getPreferences().putStringToPreference(KEY_CONFIG_PREFIX + section + "_" + key, value);
    }

    /**
     * "" when unset.
     */
    public String GetConfigData(String section, String key)
    {
        return getPreferences().getString(KEY_CONFIG_PREFIX + section + "_" + key, "");
    }

    public void setAlmostDoneCompleted(boolean completed)
    {
        getPreferences().putIntToPreference(KEY_ALMOST_DONE_COMPLETED, completed ? 1 : 0);
    }

    public boolean isAlmostDoneCompleted()
    {
        return getPreferences().getInteger(KEY_ALMOST_DONE_COMPLETED, 0) == 1;
    }

    /**
     * The form in which a password travels to the server: Base64 of the SHA-256 of its UTF-8
     * bytes, on one line. It may hold '+', which the caller escapes in a query.
     */
    public String GetEncryptedPassword(String password)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return Base64.encodeToString(digest.digest(password.getBytes("UTF-8")), Base64.NO_WRAP);
        }
        catch (Exception e)
        {
            PSUtils.logException(TAG, "ENCRYPT PASSWORD", e);
            return "";
        }
    }

    /**
     * A string resource for each result code of Constants. Any other code gives statusText, or a
     * general message when statusText is empty.
     */
    public String getErrorMessageFromProgress(int code, String statusText, Context context)
    {
        int messageId;
        switch (code)
        {
            case Constants.eLogin:
                messageId = R.string.reg_error_login;
                break;
            case Constants.eExpired:
                messageId = R.string.reg_error_expired;
                break;
            case Constants.eExhausted:
                messageId = R.string.reg_error_exhausted;
                break;
            case Constants.eTimeout:
                messageId = R.string.error_connection_timeout;
                break;
            case Constants.eService:
                messageId = R.string.reg_error_service;
                break;
            case Constants.eInternal:
                messageId = R.string.reg_error_internal;
                break;
            case Constants.eDeactivated:
                messageId = R.string.reg_error_deactivated;
                break;
            case Constants.eNotSupportedDevice:
                messageId = R.string.reg_error_not_supported_device;
                break;
            case Constants.eLoginEmail:
                messageId = R.string.reg_error_login_email;
                break;
            case Constants.eLoginPassword:
                messageId = R.string.reg_error_login_password;
                break;
            case Constants.eAlreadyExists:
                messageId = R.string.reg_error_already_exists;
                break;
            default:
                return TextUtils.isEmpty(statusText) ? context.getString(R.string.reg_error_general) : statusText;
        }
        return context.getString(messageId);
    }

    /**
     * Registers this device for the account on a worker thread. Constants.NO_NEED_PASSWORD_STRING
     * (the automatic login by a saved name) goes as it is. Success stores the login and moves to
     * state 2; a refusal reaches the listeners through regProgress.
     */
    public void loginUser(final String name, final String password, final String deviceName, final int languageId)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                registerDevice(name, password, deviceName, languageId);
            }
        }).start();
    }

    /**
     * Creates the account on a worker thread, then registers this device for it as loginUser
     * does. An address already taken is refused as Constants.eAlreadyExists.
     */
    public void registerNewUser(final String email, final String password, final String question, final String answer, final String deviceName)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    String url = String.format(Locale.US,
                            "https://e%dupp.service.example/cgi-bin/CreateAccount.py?email=%s&password=%s&question=%s&answer=%s&productId=%d",
                            Constants.s_dReqDomainId,
                            URLEncoder.encode(email, "UTF-8"),
                            GetEncryptedPassword(password).replace("+", "%2B"),
                            URLEncoder.encode(question, "UTF-8"),
                            URLEncoder.encode(answer, "UTF-8"),
                            GetBrandId());
                    IG_ParseRequestResponse parser = sendRequest(url);
                    if (parser == null)
                        return;

                    int status = parser.getRequestStatus();
                    // The parser maps this status to eInternal like any other failure.
                    if ("PS_ACCOUNT_ALREADY_SET".equals(parser.getRequestStatusStr()))
                        status = Constants.eAlreadyExists;
                    if (status != Constants.eSuccess)
                    {
                        reportProgress(status, parser.getRequestStatusStr());
                        return;
                    }
                }
                catch (IOException | XmlPullParserException e)
                {
                    PSUtils.logException(TAG, "CREATE ACCOUNT FAILED", e);
                    reportProgress(Constants.eInternal, "");
                    return;
                }
                registerDevice(email, password, deviceName, Integer.parseInt(mContext.getString(R.string.language_id)));
            }
        }).start();
    }

    /**
     * The licence check: the server registers this device only for an account that holds a
     * licence.
     */
    private void registerDevice(String name, String password, String deviceName, int languageId)
    {
        try
        {
            String encodedPassword = Constants.NO_NEED_PASSWORD_STRING.equals(password) ?
                    password : GetEncryptedPassword(password).replace("+", "%2B");
            String url = String.format(Locale.US,
                    "https://e%dupp.service.example/cgi-bin/RegisterDevice.py?email=%s&password=%s&productId=%d&deviceName=%s&langId=%d&deviceType=0",
                    Constants.s_dReqDomainId,
                    URLEncoder.encode(name, "UTF-8"),
                    encodedPassword,
                    GetBrandId(),
                    PSUtils.encodeBase64(TextUtils.isEmpty(deviceName) ? PSUtils.getDeviceName() : deviceName).replaceAll("\\r\\n|\\r|\\n", ""),
                    languageId) + ((Constants.s_selectedChildProfileId != 0) ? "&profileId=" + Constants.s_selectedChildProfileId : "");
            IG_ParseRequestResponse parser = sendRequest(url);
            if (parser == null)
                return;

            int status = parser.getRequestStatus();
            if (status != Constants.eSuccess)
            {
                reportProgress(status, parser.getRequestStatusStr());
                return;
            }

            String token = parser.getResponseAttributeValue("CGI_MESSAGES", "token", "");
            if (!token.isEmpty())
                AuthTokenManager.getInstance().saveAuthOTP(token);
            SetConfigData("account", "accountLogin", name);
            changeAppState(APP_STATE_REGISTERED);
        }
        catch (IOException | XmlPullParserException e)
        {
            PSUtils.logException(TAG, "REGISTER DEVICE FAILED", e);
            reportProgress(Constants.eInternal, "");
        }
    }

    /**
     * Returns the parser of the reply, or null after reporting eTimeout when there is no reply.
     */
    private IG_ParseRequestResponse sendRequest(String url) throws IOException, XmlPullParserException
    {
        IG_HttpRequest httpRequest = new IG_HttpRequest(false);
        boolean sent = httpRequest.sendRequest(url, false, null);
        String response = httpRequest.getResponse();
        if (!sent || (response == null))
        {
            reportProgress(Constants.eTimeout, "");
            return null;
        }
        return new IG_ParseRequestResponse(response);
    }

    /**
     * Tells the listeners on the main thread. Code 3 (expired) also calls regExpired.
     */
    private void reportProgress(final int code, String statusText)
    {
        final String message = getErrorMessageFromProgress(code, statusText, mContext);
        mMainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (PuresightAPIListener listener : mListeners)
                {
                    listener.regProgress(code, message);
                    if (code == Constants.eExpired)
                        listener.regExpired();
                }
            }
        });
    }
}
