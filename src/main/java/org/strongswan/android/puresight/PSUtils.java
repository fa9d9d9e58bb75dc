/*
 * Static helpers for email validation, Base64, MD5 and gzip encoding, clickable spans, device
 * names, accessibility and permission checks, the shared VPN app list in Constants, and framed log
 * output. Most helpers that can fail catch the exception, log it through logException, and return
 * "" or false. Every addition to the VPN list goes through addVpnApp, which is synchronized and
 * rejects FACEBOOK_APP_ID.
 */
package org.strongswan.android.puresight;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.strongswan.android.R;

public class PSUtils
{
    private static Pattern emailPattern = Pattern.compile("^[-0-9a-zA-Z.!#$%&'*+-/=?^_`{|}~]+@[-0-9a-zA-Z.+_]+\\.[a-zA-Z]{2,}$");
    private static final String TAG = "PS_Utils";
    /**
     * Returns its argument unchanged.
     */
    public String decode(String s)
    {
        return s;
    }

    public static boolean validateEmail(String email)
    {
        Matcher emailMatcher = emailPattern.matcher(email);
        return emailMatcher.matches();
    }
    public static String encodeBase64(String encodeString)
    {
        try
        {
            byte[] data = encodeString.getBytes("UTF-8");
            // Base64.DEFAULT wraps long output and ends it with a newline. An encoding failure is
            // logged and yields "".
            return Base64.encodeToString(data, Base64.DEFAULT);
        }
        catch(Exception e)
        {
            logException(TAG, "ENCODE BASE 64", e);
            return "";
        }
    }
    /**
     * Makes only the first occurrence of clickableText clickable and returns silently if it is
     * absent. Text that is not already Spannable is copied into a SpannableString and set back on
     * the view.
     */
    public static void clickify(TextView view, final String clickableText, final ClickSpan.OnClickListener listener)
    {
        CharSequence text = view.getText();
        String string = text.toString();
        ClickSpan span = new ClickSpan(listener);

        int start = string.indexOf(clickableText);
        int end = start + clickableText.length();
        if (start == -1) return;

        if (text instanceof Spannable)
        {
            ((Spannable) text).setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        else
        {
            SpannableString s = SpannableString.valueOf(text);
            s.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            view.setText(s);
        }

        MovementMethod m = view.getMovementMethod();
        // Without LinkMovementMethod, touches on the view never reach the ClickableSpan.
        if ((m == null) || !(m instanceof LinkMovementMethod))
        {
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }


    public static String getDefaultDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getDeviceName()
    {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The prefix check is case-sensitive. For example, "samsung" with "SM-G991B" gives
        // "Samsung SM-G991B", and "Google" with "Google Pixel" gives "Google Pixel".
        if (model.startsWith(manufacturer))
        {
            return capitalize(model);
        }
        else
        {
            return capitalize(manufacturer) + " " + model;
        }
    }

    private static String capitalize(String s)
    {
        if (s == null || s.length() == 0)
        {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first))
        {
            return s;
        }
        else
        {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Each byte is appended as hex without zero padding, so a byte 0x0A becomes "a" and the result
     * can be shorter than 32 characters. The input is encoded with the platform default charset.
     */
    public static String md5(String s)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte bytes[] = digest.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<bytes.length; i++)
            {
                hexString.append(Integer.toHexString(0xFF & bytes[i]));
            }
            return hexString.toString();
        }
        catch(Exception e)
        {
            logException(TAG, "MD5 HASH DIGEST", e);
        }
        return "";
    }

    /**
     * The output is a 4-byte little-endian header holding the string's char count, followed by the
     * gzip data, all Base64-encoded with DEFAULT. For example, a length of 300 (0x012C) gives the
     * header bytes 2C 01 00 00. The char count equals the byte count only when each char encodes
     * to one byte.
     */
    public static String compress(String stringToCompress) throws IOException
    {
        byte[] header = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(stringToCompress.length()).array();
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream(stringToCompress.length());
        GZIPOutputStream gzip = new GZIPOutputStream(byteStream);
        gzip.write(stringToCompress.getBytes());
        // The gzip stream must be closed before toByteArray so that its trailer is written.
        gzip.close();
        byteStream.close();
        byte[] allBytes = new byte[4 + byteStream.toByteArray().length];
        System.arraycopy(header, 0, allBytes, 0, 4);
        System.arraycopy(byteStream.toByteArray(), 0, allBytes, 4, byteStream.toByteArray().length);
        return Base64.encodeToString(allBytes, Base64.DEFAULT);
    }

    /**
     * Adapts ClickableSpan to a no-argument listener. A null listener makes clicks do nothing.
     */
    public static class ClickSpan extends ClickableSpan
    {

        private OnClickListener mListener;

        public ClickSpan(OnClickListener listener)
        {
            mListener = listener;
        }

        @Override
        public void onClick(View widget)
        {
            if (mListener != null) mListener.onClick();
        }

        public interface OnClickListener
        {
            void onClick();
        }
    }

    /**
     * Returns true only if the accessibility setting equals 1 and some colon-separated
     * enabled-service entry contains "ig_accessibilityservice", ignoring case. If the setting
     * cannot be read, the exception is logged and the result is false.
     */
    public static boolean isAccessibilityEnable(Context context)
    {
        int accessibilityEnabled = 0;
        try
        {
            accessibilityEnabled = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED);
        }
        catch(Exception e)
        {
            logException(TAG, "ACCESSIBILITY FIND SETTING", e);
            return false;
        }

        if (accessibilityEnabled == 1)
        {
            String services = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (services != null)
            {
                TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
                splitter.setString(services);
                while(splitter.hasNext())
                {
                    if (splitter.next().toLowerCase().contains("ig_accessibilityservice"))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True only when all three permissions are granted. The first one that is missing returns
     * false.
     */
    public static boolean isApprovedPermission(Context context)
    {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) return false;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) return false;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) return false;
        return true;
    }

    /**
     * Synchronized on the class so concurrent callers add to the shared list one at a time.
     * Returns whatever the list's add reports, or false for FACEBOOK_APP_ID.
     */
    public static synchronized boolean addVpnApp(String s)
    {
        if(s.equals(Constants.FACEBOOK_APP_ID))
        {
            return false;
        }
        return Constants.mVpnAppList.add(s);
    }

    public static boolean addBrandVpnAppList()
    {
        boolean changed = false;
        // OR-accumulates, so the result is true if any single add changed the list. A failing
        // entry is logged and skipped.
        for (String packageName : Constants.mBrandVpnAppList)
        {
            try
            {
                changed |= addVpnApp(packageName);
            }
            catch(Exception e)
            {
                logException(TAG, "ADD VPN APP !!!", e);
            }
        }
        return changed;
    }

    /**
     * Adds this app's own package, then every package with an activity that handles ACTION_VIEW
     * for an http URL. MATCH_ALL includes handlers beyond the default one.
     */
    public static boolean updateBrowserList(Context context)
    {
        boolean changed = false;
        changed |= addVpnApp(context.getString(R.string.ps_package_name));
        Intent browserIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.google.com"));
        List<ResolveInfo> resolveInfoList = context.getApplicationContext().getPackageManager().queryIntentActivities(browserIntent, PackageManager.MATCH_ALL);

        for (ResolveInfo r : resolveInfoList)
        {
            try
            {
                String s = r.activityInfo.applicationInfo.packageName;
                changed |= addVpnApp(s);
            }
            catch(Exception e)
            {
                logException(TAG, "UPDATE BROWSERS LIST !!!", e);
            }
        }
        return changed;
    }
    public static void logException(String TAG, String msg, Exception e)
    {
        Log.e(TAG, "\n \n" +
                "=============================<< EXCEPTION >>=============================\n" +
                msg + "\n" +
                Log.getStackTraceString(e) +
                "=========================================================================");
    }

    public static void logError(String TAG, String msg)
    {
        Log.e(TAG, "\n \n" +
                "==============================<< ERROR >>===============================\n" +
                msg + "\n=========================================================================");
    }
    public static void logMessage(String TAG, String msg)
    {
        Log.i(TAG, "\n \n" +
                "=========================================================================\n" +
                msg + "\n=========================================================================");
    }

    public static void logStack(String TAG, String msg)
    {
        String stack = "";
        StackTraceElement[] es = Thread.currentThread().getStackTrace();
        // Frames from index 3 onward are appended one per line. The lower frames belong to the
        // stack-walking calls and to logStack itself.
        for(int i = 3; i < es.length; i++)
        {
            stack+=es[i].toString();
            stack+="\n";
        }

        Log.i(TAG, "\n \n" +
                "=========================================================================\n" +
                msg + "\n" +
                stack +
                "=========================================================================");
    }
}
