package com.landania.firefly.utils;

import android.util.Log;

import com.landania.firefly.utils.log.FfLogStrategy;
import com.landania.firefly.utils.log.ILogStrategy;

/**
 * 框架日志：按日志策略（默认 FfLogStrategy：AppConfigManager.sIsPrintLog 为真时打印）输出到 android.util.Log
 */
public class CMBCLog {
    private static ILogStrategy sStrategy = new FfLogStrategy();

    private static String tag(String tag) {
        // Every tag gets the strategy prefix and "_", so prefix FF and tag Net give FF_Net.
        return sStrategy.getExtraPreTag() + "_" + tag;
    }

    private static String msg(String msg) {
        if (msg == null) {
            return "null";
        }
        int max = sStrategy.getMaxLogMessageLength();
        // A null message prints as "null". Messages longer than the strategy limit are cut to that
        // length; a limit of 0 or less means no cut.
        if (max > 0 && msg.length() > max) {
            return msg.substring(0, max);
        }
        return msg;
    }

    public static void d(String tag, String msg) {
        if (sStrategy.isPrintLog()) {
            Log.d(tag(tag), msg(msg));
        }
    }

    public static void w(String tag, String msg) {
        if (sStrategy.isPrintLog()) {
            Log.w(tag(tag), msg(msg));
        }
    }

    public static void e(String tag, String msg) {
        if (sStrategy.isPrintLog()) {
            Log.e(tag(tag), msg(msg));
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (sStrategy.isPrintLog()) {
            Log.e(tag(tag), msg(msg), tr);
        }
    }
}
