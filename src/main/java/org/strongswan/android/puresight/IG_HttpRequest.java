/*
 * Sends one blocking HTTP GET or form-encoded POST through HttpURLConnection and keeps the outcome
 * in instance fields (success flag, body, status code) for getResponse and getResponseCode to read
 * afterwards. Unless built with bTokenNeed false, it appends an AuthTokenManager token to any URL
 * lacking one and refuses the request when no token can be had. Every path ends in _sendRequest;
 * sendRequestBack and sendPostBack run it on a worker thread while the caller waits. Since results
 * sit in shared fields, an instance should carry one request at a time.
 */
package org.strongswan.android.puresight;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class IG_HttpRequest {


    private final static String TAG = "PS_HttpRequest";

    /**
     * The worker notifies on this object once _sendRequest returns.
     */
    public Object m_threadSyncToken = new Object();
    private String  m_requestResponse;
    /**
     * Set only after a body was read, so a failed request leaves the previous code, which is 200
     * at first.
     */
    private int mResponseCode = 200;
    private boolean m_bSendRequest = false;
    private boolean mTokenNeed = true;

    public String  getResponse(){
        return m_requestResponse;
    }

    public IG_HttpRequest() {}

    public IG_HttpRequest(final boolean bTokenNeed){
        mTokenNeed = bTokenNeed;
    }

    public boolean sendRequest(final String url, final boolean bHasPostData, final String postData) {
        return _sendRequest(url, bHasPostData, postData);
    }

    public boolean sendPostBack(String fullURL, HashMap<String, String> params) {

        String postParams = getPostDataString(params);

        return sendRequestBack(fullURL , postParams);
    }


    /**
     * Blocks the caller until the worker notifies; a non-null postData makes it a POST. If the
     * wait is interrupted, the current success flag is returned.
     */
    public boolean sendRequestBack(final String url, final String postData) {

        Thread thr = new Thread(new Runnable() {
            @Override
            public void run() {
                _sendRequest(url, postData != null, postData);
                synchronized (m_threadSyncToken) {
                    m_threadSyncToken.notifyAll();
                }
            }
        });

        synchronized (m_threadSyncToken) {
            // Started under the lock so the worker cannot notify before we wait
            thr.start();
            try {
                m_threadSyncToken.wait();
            }
            catch (InterruptedException ex) {
            }
        }
        return m_bSendRequest;
    }

    public  boolean sendPostRequest(String fullURL, HashMap<String, String> params)
    {
        final String postParams = getPostDataString(params);
        _sendRequest(fullURL, true, postParams);
        return m_bSendRequest;
    }

    private boolean _sendRequest(final String url, final boolean bHasPostData, final String postData){
        HttpURLConnection connection = null;
        try {
            // Reset first so that a refused or failed request never reports the previous body or
            // flag.
            m_bSendRequest = false;
            m_requestResponse = null;

            String requestURL = url;
            // The token check ignores case. Example with token T: "h/p?a=1" becomes
            // "h/p?a=1&token=T", and "h/p" becomes "h/p?token=T".
            if (mTokenNeed && !url.toLowerCase().contains("token=")) {
                AuthTokenManager tokenMgr = AuthTokenManager.getInstance();
                final boolean ready = tokenMgr.canHaveToken();
                if (!ready) {
                    PSUtils.logError(TAG, "An HTTP request cannot be sent, there is no valid token or a token cannot be fetched.");
                    return false;
                }
                requestURL += ((requestURL.contains("?")) ? "&token=" : "?token=");
                requestURL += AuthTokenManager.getInstance().getToken();
            }

            URL httpUrl = new URL(requestURL);
            connection = (HttpURLConnection)httpUrl.openConnection();
            connection.setReadTimeout(30000);

            // getInputStream below is what sends the request and waits, so the POST body must be
            // written and closed first.
            if (bHasPostData){
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");

                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                OutputStreamWriter os = new OutputStreamWriter(connection.getOutputStream());

                os.write(postData);
                os.flush();
                os.close();
            }
            else
                connection.setRequestMethod("GET");


            InputStreamReader stream = new InputStreamReader(connection.getInputStream());
            BufferedReader reader = new BufferedReader(stream);

            StringBuilder sb = new StringBuilder();
            String        line = reader.readLine();

            // readLine strips terminators, so each line gets \n back, the last one included: lines
            // a and b are stored as "a\nb\n".
            while (line != null){
                sb.append(line);
                sb.append("\n");
                line = reader.readLine();
            }

            m_requestResponse = sb.toString();

            stream.close();
            reader.close();

            // HttpURLConnection throws from getInputStream on error statuses, so those land in the
            // catch and return false.
            m_bSendRequest = true;
            mResponseCode = connection.getResponseCode();

        }
        catch (Exception ex){
            // Logs the URL as given, without the appended token
            PSUtils.logException(TAG, "FAILED TO SEND HTTP TO: " + url, ex);
        }

        if (null != connection)
            connection.disconnect();
        return m_bSendRequest;
    }
    public int getResponseCode(){return mResponseCode;}

    /**
     * UTF-8-encodes each pair as key=value and joins the pairs with &, e.g. {q: "a b"} gives
     * q=a+b. Order follows HashMap iteration, and an empty map gives "".
     */
    private String getPostDataString(HashMap<String, String> params) {

        StringBuilder result = new StringBuilder();
        boolean first = true;
        for(Map.Entry<String, String> entry : params.entrySet()){
            try {
                if (first)
                    first = false;
                else
                    result.append("&");
                result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
            catch (UnsupportedEncodingException uee){
                PSUtils.logException(TAG, "getPostDataString", uee);
            }
        }
        return result.toString();
    }
}
