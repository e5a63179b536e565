package com.landania.firefly.monitor;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.landania.firefly.ExitBroadcastReciever;
import com.landania.firefly.utils.CMBCLog;

import java.util.Calendar;

/**
 * Process-wide one-shot alarm that sends the "exitapp" broadcast to ExitBroadcastReciever
 * sAutoExitAppTime seconds after it starts. All state is static and shared by every caller.
 */
public class AppAutoExit {
    private static final String tag = AppAutoExit.class.getSimpleName();
    /**
     * Delay in seconds, read only when the timer starts, so a change takes effect on the next
     * start. 180 gives a three-minute delay.
     */
    public static int sAutoExitAppTime = 180;
    private static boolean on = false;
    private static PendingIntent pi = null;
    private static AlarmManager am = null;
    private static Calendar time = null;

    /**
     * 停止退出应用定时器
     */
    public static void stopExitTimer() {
        try {
            // The alarm is cancelled only while armed. on is cleared even when am or pi was never
            // created.
            if (on) {
                if (am != null && pi != null) {
                    am.cancel(pi);
                }
                on = false;
            }
        } catch (Exception e) {
            CMBCLog.e(tag, "stopExitTimer error", e);
        }
    }

    /**
     * 开启定时器，sAutoExitAppTime秒后发送退出应用广播
     */
    public static void startExitTimer(Context context) {
        try {
            // Starts are ignored while the alarm is armed, so repeated calls do not push the
            // deadline back.
            if (!on) {
                if (time == null) {
                    time = Calendar.getInstance();
                }
                if (pi == null) {
                    Intent intent = new Intent(context, ExitBroadcastReciever.class);
                    intent.setAction("exitapp");
                    pi = PendingIntent.getBroadcast(context, 0, intent, 0);
                }
                if (am == null) {
                    am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                }
                // time is reused between starts, so it is reset to now first. Without this, the
                // delay would be added on top of the previous deadline.
                time.setTimeInMillis(System.currentTimeMillis());
                time.add(Calendar.SECOND, sAutoExitAppTime);
                am.set(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), pi);
                on = true;
            }
        } catch (Exception e) {
            CMBCLog.e(tag, "startExitTimer error", e);
        }
    }

}
