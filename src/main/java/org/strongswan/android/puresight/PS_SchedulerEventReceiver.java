package org.strongswan.android.puresight;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import org.strongswan.android.logic.StrongSwanApplication;

/**
 * Restarts the app after a crash.
 */
public class PS_SchedulerEventReceiver
{
    private static final long RESTART_DELAY_MS = 2000;

    /**
     * Has AlarmManager start PS_Launcher shortly after, with Constants.UNCAUGHT_EXCEPTION set, so
     * the new process tells the user. The alarm outlives this process.
     */
    public static void restartTheService()
    {
        Context context = StrongSwanApplication.getContext();
        Intent intent = new Intent(context, PS_Launcher.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(Constants.UNCAUGHT_EXCEPTION, true);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + RESTART_DELAY_MS, pendingIntent);
    }
}
