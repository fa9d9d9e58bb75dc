/*
 * Turns one server reply string into an int status code and, for XML replies, into attribute
 * values. A constructor fills a string-to-code map and then either binds a pull parser to a
 * StringReader over the text or parses the text as a JSON object. The XML readers share one parser
 * cursor. Each scan starts at the parser's current event and moves it forward, so a later call
 * sees only what earlier calls left unread, unless reset() rewinds to the start. getRequestStatus
 * returns the mapped code and records the matched key in m_statusStr.
 */
package org.strongswan.android.puresight;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Wraps one server reply and reads its status and values. Constants.eXmlRequest (the default)
 * reads the string as XML through a pull parser; any other type parses it as JSON. The XML-reading
 * methods use m_parser, which is only set up for eXmlRequest.
 */
public class IG_ParseRequestResponse {
    /**
     * The constant names match the string keys of m_requestResponseStatusMap, but status lookups
     * go through that map, not through this enum.
     */
    public static enum IG_RequestResponseStatus {
        SUCCEEDED, MISSING_PARAMETER, PERMISSION_DENIED,
        PS_INVALID_USER_NAME_OR_PASSWORD, PS_ACCOUNT_DOES_NOT_EXIST, PS_ACCOUNT_INACTIVE,
        PS_ACCOUNT_OUT_OF_REGISTRATION,PS_INVALID_PASSWORD,PS_ACCOUNT_ALREADY_SET}
    private static final String TAG = "PS_ParseRequestResponse";
    public XmlPullParserFactory m_pullParserFactory;
    public XmlPullParser m_parser;
    private int mReqInputType = Constants.eXmlRequest;
    StringReader mStringReader;
    JSONObject mJsonResponseObj;
    /**
     * Maps a server status to the int code returned by getRequestStatus. Several names share a
     * code, e.g. PERMISSION_DENIED and PS_INVALID_USER_NAME_OR_PASSWORD both give eLogin.
     */
    Map<String,Integer> m_requestResponseStatusMap = new HashMap<String,Integer>();

    /**
     * Builds the same map as the two-argument constructor except for the "7" entry.
     * XmlPullParserFactory.newInstance throws XmlPullParserException when no parser implementation
     * can be found.
     */
    public IG_ParseRequestResponse(String responseStr) throws XmlPullParserException, IOException
    {
        m_requestResponseStatusMap.put("SUCCEEDED",Constants.eSuccess);
        m_requestResponseStatusMap.put("MISSING_PARAMETER",Constants.eInternal);
        m_requestResponseStatusMap.put("PERMISSION_DENIED",Constants.eLogin);
        m_requestResponseStatusMap.put("PS_INVALID_USER_NAME_OR_PASSWORD",Constants.eLogin);
        m_requestResponseStatusMap.put("PS_ACCOUNT_DOES_NOT_EXIST",Constants.eLoginEmail);
        m_requestResponseStatusMap.put("PS_ACCOUNT_INACTIVE",Constants.eExpired);
        m_requestResponseStatusMap.put("PS_ACCOUNT_OUT_OF_REGISTRATION",Constants.eExhausted);
        m_requestResponseStatusMap.put("PS_INVALID_PASSWORD",Constants.eLoginPassword);
        m_requestResponseStatusMap.put("PS_ACCOUNT_ALREADY_SET",Constants.eInternal);
        m_requestResponseStatusMap.put("0",Constants.eSuccess);
        // mReqInputType is still eXmlRequest here, so this constructor always sets up the XML parser.
        if (mReqInputType == Constants.eXmlRequest) {
            m_pullParserFactory = XmlPullParserFactory.newInstance();
            m_parser = m_pullParserFactory.newPullParser();
            mStringReader = new StringReader(responseStr);
            m_parser.setInput(mStringReader);
        }
    }

    /**
     * Any reqInputType other than eXmlRequest parses responseStr at once, so malformed JSON fails
     * here with JSONException rather than later in getRequestStatus.
     */
    public IG_ParseRequestResponse(String responseStr,int reqInputType) throws JSONException, XmlPullParserException, IOException
    {
        mReqInputType = reqInputType;
        m_requestResponseStatusMap.put("SUCCEEDED",Constants.eSuccess);
        m_requestResponseStatusMap.put("MISSING_PARAMETER",Constants.eInternal);
        m_requestResponseStatusMap.put("PERMISSION_DENIED",Constants.eLogin);
        m_requestResponseStatusMap.put("PS_INVALID_USER_NAME_OR_PASSWORD",Constants.eLogin);
        m_requestResponseStatusMap.put("PS_ACCOUNT_DOES_NOT_EXIST",Constants.eLoginEmail);
        m_requestResponseStatusMap.put("PS_ACCOUNT_INACTIVE",Constants.eExpired);
        m_requestResponseStatusMap.put("PS_ACCOUNT_OUT_OF_REGISTRATION",Constants.eExhausted);
        m_requestResponseStatusMap.put("PS_INVALID_PASSWORD",Constants.eLoginPassword);
        m_requestResponseStatusMap.put("PS_ACCOUNT_ALREADY_SET",Constants.eInternal);
        m_requestResponseStatusMap.put("0",Constants.eSuccess);
        // Only this constructor maps "7", so JSON status 7 yields eAlreadyExists.
        m_requestResponseStatusMap.put("7",Constants.eAlreadyExists);
        if (mReqInputType == Constants.eXmlRequest) {
            m_pullParserFactory = XmlPullParserFactory.newInstance();
            m_parser = m_pullParserFactory.newPullParser();
            mStringReader = new StringReader(responseStr);
            m_parser.setInput(mStringReader);
        } else {
            mJsonResponseObj = new JSONObject(responseStr);
        }
    }

    public void reset() throws XmlPullParserException, IOException
    {
        // StringReader.reset returns to the last mark, or to the start when none was set.
        // Re-binding the parser then makes the next scan begin again from the first event.
        mStringReader.reset();
        m_parser.setInput(mStringReader);
    }

    public void close() throws XmlPullParserException, IOException
    {
        // Closes the reader and re-binds the parser to it; reading from a closed StringReader
        // throws IOException.
        mStringReader.close();
        m_parser.setInput(mStringReader);
    }

    public void parseRequestResponse(String responseStr) throws  JSONException,XmlPullParserException, IOException
    {
        // Replaces m_parser with a fresh parser over responseStr, but mStringReader is left on the
        // constructor's text, so reset() afterwards binds the parser back to that earlier text.
        m_pullParserFactory = XmlPullParserFactory.newInstance();
        m_parser = m_pullParserFactory.newPullParser();
        m_parser.setInput(new StringReader(responseStr));
    }

    /**
     * Holds "NA" until a status call finds a mapped status, then holds the raw key, e.g.
     * "SUCCEEDED" or "7".
     */
    public String m_statusStr = new String("NA");
    public String getRequestStatusStr()
    {
        return m_statusStr;
    }

    /**
     * Returns eInternal when the status is missing, unmapped or unreadable. m_statusStr changes only when
     * a mapped status is found. For example, {"status":{"status":0}} gives "0" and returns 0.
     */
    public int getRequestStatus() throws XmlPullParserException, IOException
    {
        if (mReqInputType == Constants.eXmlRequest) {
            return getRequestStatusXml();
        }
        int reqStatus = Constants.eInternal;
        try {
            JSONObject statusJsonObj = mJsonResponseObj.getJSONObject("status");
            long statusLong = statusJsonObj.getLong("status");
            // Converting through long always yields a numeric key such as "0" or "7". Named keys
            // like "SUCCEEDED" can therefore match only on the XML path.
            String statusStr = Long.toString(statusLong);
            Integer statusValue = m_requestResponseStatusMap.get(statusStr);
            if (statusValue != null) {
                reqStatus = statusValue;
                m_statusStr = statusStr;
            }
        } catch( JSONException e) {
            PSUtils.logException(TAG,"PARSE REQUEST RESPONSE GET STATUS",e);
        }
        return reqStatus;
    }
    public int getRequestStatusXml() throws XmlPullParserException, IOException
    {
        int reqStatus = Constants.eInternal;
        // Starts at the parser's current event, so a status tag already passed is not found again
        // without reset(). A CGI_MESSAGES tag whose status is absent or unmapped is passed over
        // and the scan goes on. On a match the loop breaks with the parser still on that tag.
        int eventType = m_parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT)
        {
            if ((eventType == XmlPullParser.START_TAG) && m_parser.getName().equals("CGI_MESSAGES"))
            {
                String statusStr = m_parser.getAttributeValue(null,"status");
                Integer statusValue = m_requestResponseStatusMap.get(statusStr);
                if (statusValue != null) {
                    reqStatus = statusValue;
                    m_statusStr = statusStr;

                    break;
                }
            }
            eventType = m_parser.next();
        }
        return reqStatus;
    }

    public boolean getResponseSetValue(String element, HashSet<String> values) throws XmlPullParserException, IOException
    {
        boolean bFind = false;
        // Scans all the way to END_DOCUMENT, so afterwards every other XML reader finds nothing
        // until reset(). Each matching tag adds one string of name:value* pairs; e.g. <item a="1"
        // b="2"/> adds "a:1*b:2*". The set drops repeated strings, and tags with no attributes add
        // nothing and leave bFind unchanged.
        int eventType = m_parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT)
        {
            if ((eventType == XmlPullParser.START_TAG) && m_parser.getName().equals(element))
            {
                int count = m_parser.getAttributeCount();

                if (count > 0)
                {
                    String value = "";
                    for (int index = 0; index < count; index++)
                    {
                        value += m_parser.getAttributeName(index) + ":" + m_parser.getAttributeValue(index) + "*";
                        bFind = true;
                    }
                    values.add(value);
                }
            }
            eventType = m_parser.next();
        }
        return bFind;
    }

    public int getResponseAttributeValue_int(String element, String attribName, int defValue) throws XmlPullParserException, IOException
    {
        // The default goes through the same string path; e.g. defValue 5 with no match gives "5"
        // and then 5. A non-numeric attribute makes parseInt throw NumberFormatException.
        String value = getResponseAttributeValue(element, attribName, Integer.toString(defValue));
        return  Integer.parseInt(value);
    }

    public boolean getResponseAttributeValue_bool(String element, String attribName, boolean defValue) throws XmlPullParserException, IOException
    {
        String _defValue = null;
        if (defValue)
        {
            _defValue="1";
        }
        else
        {
            _defValue = "0";
        }
        String value = getResponseAttributeValue(element, attribName, _defValue);

        // True for "1", as an attribute or the default above gives it, and for "true" in any case.
        return value.equals("1") || Boolean.parseBoolean(value);
    }

    public String  getResponseAttributeValue(String element, String attribName, String defValue) throws XmlPullParserException, IOException
    {
        // Returns the attribute of the first matching tag that has it, leaving the parser on that
        // tag; matching tags without the attribute are skipped. With no hit the scan ends at
        // END_DOCUMENT and defValue is returned.
        int eventType = m_parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT)
        {
            if ((eventType == XmlPullParser.START_TAG) && m_parser.getName().equals(element))
            {
                String value = null;
                value = m_parser.getAttributeValue(null, attribName);
                if (value != null)
                    return value;
            }
            eventType = m_parser.next();
        }
        return  defValue;
    }

}
