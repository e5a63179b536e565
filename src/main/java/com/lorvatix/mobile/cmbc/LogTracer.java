/*
 * Forwards info and error messages, given as a String or as bytes and optionally tagged with a
 * class, straight to the matching MLog.traceInfo or MLog.traceError overload, adding nothing of
 * its own.
 */
package com.lorvatix.mobile.cmbc;

import com.lorvatix.mobile.cmbc.log.MLog;

/**
 * 对MLog日志输出方法的封装
 */
public final class LogTracer {
    private static void logInfo(String message) {
        MLog.traceInfo(message);
    }

    private static void logInfoWithClass(String message, Class<?> cls) {
        MLog.traceInfo(message, cls);
    }

    private static void logInfoBytes(byte[] message) {
        MLog.traceInfo(message);
    }

    private static void logInfoBytesWithClass(byte[] message, Class<?> cls) {
        MLog.traceInfo(message, cls);
    }

    /**
     * The one public method, so code outside this class can log through it only as plain error
     * strings.
     */
    public static void logError(String message) {
        MLog.traceError(message);
    }

    private static void logErrorWithClass(String message, Class<?> cls) {
        MLog.traceError(message, cls);
    }

    private static void logErrorBytes(byte[] message) {
        MLog.traceError(message);
    }

    private static void logErrorBytesWithClass(byte[] message, Class<?> cls) {
        MLog.traceError(message, cls);
    }
}
