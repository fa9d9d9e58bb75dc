/*
 * Keeps two crash counters in preferences. The total count grows once per handler construction.
 * The reset count grows the same way but drops back after a crash past ten minutes of uptime.
 * registerUncaughtExceptionHandler installs one instance per process and shows a toast when the
 * starting intent carries the UNCAUGHT_EXCEPTION extra. On a crash, uncaughtException chooses
 * restart or delegation from uptime and the reset count, then logs a framed report with both
 * counters.
 */
package org.strongswan.android.puresight;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Process-wide default handler. It logs each crash, then restarts the service and exits, unless
 * the process keeps crashing soon after start: then it passes the crash to the handler it replaced.
 */
public class PSExceptionHandler implements Thread.UncaughtExceptionHandler
{
    private static final String TAG = "PS_Exception";

    private static final String RETRIES_COUNT = "RETRIES_COUNT";
    private static final String RETRIES_COUNT_RESET = "RETRIES_COUNT_RESET";

    private Context mContext = null;
    /**
     * Time of construction in elapsedRealtime, used as the start point for measuring uptime at
     * crash time.
     */
    private long mMilliSinceBoot = 0L;
    private long mRetriesCount = 0;
    private long mRetriesCountReset = 0;
    /**
     * Ten minutes. A crash after this much uptime zeroes the stored reset counter.
     */
    private static final long RESET_RETRIES_UPTIME = 10 * 60 * 1000;
    /**
     * Sixty seconds. Only crashes within this window can stop the automatic restart.
     */
    private static final long AUTO_RESTART_UPTIME = 60000;
    private static final long AUTO_RESTART_RETRIES = 10;
    private static PSExceptionHandler mExceptionHandler = null;
    /**
     * Captured at field initialisation, before registerUncaughtExceptionHandler replaces the
     * default, so it holds the handler that was in place before.
     */
    private final Thread.UncaughtExceptionHandler mPreviousHandler = Thread.getDefaultUncaughtExceptionHandler();

    private PSExceptionHandler(Context context)
    {
        mMilliSinceBoot = SystemClock.elapsedRealtime();
        mContext = context;
        // Each construction increments both stored counters and writes them back, so every new
        // handler adds one start.
        mRetriesCount = PS_PreferenceHandler.getInstance(context).getLong(RETRIES_COUNT, 0) + 1;
        mRetriesCountReset = PS_PreferenceHandler.getInstance(context).getLong(RETRIES_COUNT_RESET, 0) + 1;
        PS_PreferenceHandler.getInstance(context).putLongToPreference(RETRIES_COUNT, mRetriesCount);
        PS_PreferenceHandler.getInstance(context).putLongToPreference(RETRIES_COUNT_RESET, mRetriesCountReset);
    }

    public static void registerUncaughtExceptionHandler(Context context, Intent intent)
    {
        // Only the first call per process creates and installs the handler. Later calls just
        // perform the toast check.
        if(mExceptionHandler == null)
        {
            mExceptionHandler = new PSExceptionHandler(context);
            Thread.setDefaultUncaughtExceptionHandler(mExceptionHandler);
        }

        if(intent != null)
        {
            if(intent.getBooleanExtra(Constants.UNCAUGHT_EXCEPTION, false))
            {
                Toast.makeText(context, "Sorry, internal error", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable t)
    {
        boolean restart = true;
        final long milliSinceBoot =  SystemClock.elapsedRealtime() - mMilliSinceBoot;

        final StringWriter result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        t.printStackTrace(printWriter);
        String stacktrace = result.toString();

        // Storing 0 makes the next start store 1. The in-memory value becomes 1 so the report
        // reflects the reset.
        if(milliSinceBoot >= RESET_RETRIES_UPTIME)
        {
            PS_PreferenceHandler.getInstance(mContext).putLongToPreference(RETRIES_COUNT_RESET, 0);
            mRetriesCountReset = 1;
        }

        // Example: on the 11th start with no ten-minute run in between, a crash at 30 s sees a
        // reset count of 11, which is above 10, so there is no restart. The same crash at 90 s
        // still restarts.
        if(milliSinceBoot <= AUTO_RESTART_UPTIME)
        {
            if(mRetriesCountReset > AUTO_RESTART_RETRIES)
            {
                restart = false;
            }
        }

        StringBuilder errorReport = new StringBuilder();
        // Uptime is printed as h:mm:ss.mmm. For example, 3,723,456 ms gives 1, then 123,456/60,000
        // = 2, then 3,456/1,000 = 3, then 456, so the result is "1:02:03.456".
        errorReport.append("\n \n=========================< UNCAUGHT EXCEPTION >=========================\n")
                .append("UP TIME:           " + String.format("%d:%02d:%02d.%03d", milliSinceBoot/(60*60*1000), (milliSinceBoot%(60*60*1000))/(60*1000), (milliSinceBoot%(60*1000))/1000, (milliSinceBoot%1000)))
                .append("\n")
                .append("TOTAL TRIES COUNT: " + mRetriesCount)
                .append("\n")
                .append("RESET TRIES COUNT: " + mRetriesCountReset)
                .append("\n")
                .append("RESTART:           ")
                .append(restart ? "YES\n" : "NO\n")
                .append("-------------------------------------------------------------------------\n")
                .append(stacktrace)
                .append("=========================================================================");
        Log.e(TAG, errorReport.toString());

        if(restart)
        {
            // The service restart is requested before the exit, and exit does not return, so the
            // previous handler is reached only when restart is false.
            PS_SchedulerEventReceiver.restartTheService();
            System.exit(0);
            Runtime.getRuntime().exit(0);
        }
        else if (mPreviousHandler != null)
            mPreviousHandler.uncaughtException(thread, t);
    }
}
