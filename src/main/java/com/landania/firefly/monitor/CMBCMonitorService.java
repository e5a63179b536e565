package com.landania.firefly.monitor;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.landania.firefly.AppManager;
import com.landania.firefly.utils.CMBCLog;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Foreground service that checks every period ms (15 s) whether this app's own process is
 * foreground or visible. It starts the auto-exit alarm when the app leaves the foreground and
 * stops it when the app returns.
 */
public class CMBCMonitorService extends Service {

    private static final String tag = CMBCMonitorService.class.getSimpleName();

    private static final String WX_PACKAGE = "com.tencent.mm"; //微信

    private String packageNameCMBC = null;
    private ActivityManager activityManager;
    private long delay = 0;
    private long period = 15 * 1000;
    private boolean on = false;
    private Timer mTimer = new Timer();
    /**
     * Starts as true, so the first poll that finds the app in the background starts the exit
     * timer.
     */
    private static boolean isfore = true;//应用是否在前台

    @Deprecated
    public static boolean isForeground() {
        return isfore;
    }

    private TimerTask mTimerTask = new TimerTask() {

        // Only entries whose process name equals packageName count, and if several match, the last
        // one wins. A null list or no match gives false.
        private boolean isFore(String packageName) {
            boolean re = false;
            List<ActivityManager.RunningAppProcessInfo> appList = activityManager.getRunningAppProcesses();
            if (appList != null) {
                for (ActivityManager.RunningAppProcessInfo running : appList) {
                    if (packageName.equals(running.processName)) {
                        if (running.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || running.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                            re = true;
                        } else {
                            re = false;
                        }
                    }
                }
            }
            return re;
        }

        /**
         * 判断本应用是不是在前台
         *
         * @return
         */
        private boolean isForeground() {
            return isFore(getPackageName());
        }

        @Override
        public void run() {
            try {
                // 获取当前前台应用的包名
                String packageName = isForeground() ? getPackageName() : null;
                if (packageNameCMBC == null) {
                    packageNameCMBC = CMBCMonitorService.this.getPackageName();
                }
                if (packageNameCMBC.equals(packageName)) {
                    // 本应用位于任务栈顶
                    if (isForeground()) {
                        AppAutoExit.stopExitTimer();
                        isfore = true;
                    }
                    return;
                }

                // After the app goes to the background, isfore is false and later background polls
                // return here. This way startExitTimer runs once per stay in the background, and
                // the foreground branch above sets isfore back.
                if (isfore != true) {
                    return;
                }
                if (isForeground()) {
                    isfore = true;
                    AppAutoExit.stopExitTimer();
                } else {
                    isfore = false;
                    CMBCLog.d(tag, "startExitTimer");
                    AppAutoExit.startExitTimer(getApplicationContext());
                }
            } catch (Exception e) {
                CMBCLog.e(tag, "mTimerTask.run() error", e);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppManager.getInstance(getApplicationContext()).addService(this);
        try {
            // Repeated start commands must not schedule mTimerTask again, because Timer rejects a
            // task that is already scheduled.
            if (!on) {
                String CHANNEL_ID_STRING = "CMBC_MONITOR_ID";
                String CHANNEL_NAME_STRING = "CMBC_MONITOR_NAME";
                int notificationId = 19901008;
                // From Android O on, a notification channel must exist before the foreground
                // notification is built. Earlier versions use an empty Notification.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    if (notificationManager != null) {
                        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID_STRING, CHANNEL_NAME_STRING, NotificationManager.IMPORTANCE_HIGH);
                        notificationManager.createNotificationChannel(mChannel);
                        Notification notification = new Notification.Builder(getApplicationContext(), CHANNEL_ID_STRING).build();
                        startForeground(notificationId, notification);
                    }
                } else {
                    startForeground(notificationId, new Notification());
                }
                // Set before scheduling, because a delay of 0 lets the first run start at once and
                // it uses activityManager.
                activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                mTimer.scheduleAtFixedRate(mTimerTask, delay, period);
                on = true;
            }
        } catch (Exception e) {
            CMBCLog.e(tag, "onStartCommand() error", e);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        try {
            if (activityManager != null) {
                activityManager = null;
            }
            if (mTimer != null) {
                // After cancel, this Timer accepts no new tasks and pending polls stop.
                mTimer.cancel();
                on = false;
            }
        } catch (Exception e) {
            CMBCLog.e(tag, "onDestroy() error", e);
        }
        AppManager.getInstance(getApplicationContext()).removeService(this);
        super.onDestroy();
    }
}
