package com.lorvatix.mobile.cmbc.utils.logging;

import android.util.Log;

/** Formats log lines and hands them to logcat or to a delegate (such as a FileLogger). */
public final class LogFacade {
    /** Receives formatted log lines. */
    public interface Logger {
        void log(String tag, String message);
    }

    private static final Logger DEFAULT = new Logger() {
        @Override
        public void log(String tag, String message) {
            Log.d(tag, message);
        }
    };

    /**
     * Volatile so threads that are logging see a delegate swap at once.
     */
    private static volatile Logger delegate = DEFAULT;

    private LogFacade() {
    }

    public static void setDelegate(Logger logger) {
        // Null falls back to logcat instead of leaving no logger at all.
        delegate = logger == null ? DEFAULT : logger;
    }

    public static void resetDelegate() {
        delegate = DEFAULT;
    }

    public static void logFormatWithTag(String tag, String format, Object... args) {
        delegate.log(tag, String.format(format, args));
    }

    /**
     * The tag is the class's simple name, without the package.
     */
    public static void logFormat(Class<?> cls, String format, Object... args) {
        logFormatWithTag(cls.getSimpleName(), format, args);
    }
}
