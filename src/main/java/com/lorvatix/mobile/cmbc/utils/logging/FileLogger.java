package com.lorvatix.mobile.cmbc.utils.logging;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** Appends log lines to files/sipedit.log in the app's private storage. */
public class FileLogger implements LogFacade.Logger {
    private static FileLogger instance;
    private final File file;

    private FileLogger(File file) {
        this.file = file;
    }

    /**
     * The first caller's context decides the file; contexts passed later are ignored.
     */
    public static synchronized FileLogger getInstance(Context context) {
        if (instance == null) {
            instance = new FileLogger(new File(context.getFilesDir(), "sipedit.log"));
        }
        return instance;
    }

    @Override
    public synchronized void log(String tag, String message) {
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(tag + ": " + message + "\n");
        } catch (IOException ignored) {
            // logging must never break the keyboard
        }
    }
}
