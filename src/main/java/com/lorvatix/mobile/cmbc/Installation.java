/*
 * Gives each installation a random identifier kept in a file named INSTALLATION in the app's files
 * directory. id writes a fresh UUID there the first time, reads the file back and caches the text
 * in a static field, so later calls return the cached value without touching the file.
 */
package com.lorvatix.mobile.cmbc;

import android.content.Context;

import com.lorvatix.mobile.cmbc.log.MLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * Per-installation random identifier stored in the app's files directory.
 */
public class Installation {
    private static final String INSTALLATION = "INSTALLATION";
    private static String sID = null;


    /**
     * Returns the installation id, creating it on first use.
     *
     * @param context the context
     * @return the id, or null if it could not be read or written
     */
    public synchronized static String id(Context context) {
        // Holding the class lock makes the check, create and read steps run as one unit; after an
        // IOException sID stays null, so the next call tries again.
        if (sID == null) {
            File installation = new File(context.getFilesDir(), INSTALLATION);
            try {
                if (!installation.exists()) {
                    writeInstallationFile(installation);
                }
                sID = readInstallationFile(installation);
            } catch (IOException e) {
                MLog.traceError(e.getLocalizedMessage());
            }
        }
        return sID;
    }

    private static String readInstallationFile(File installation)
            throws IOException {
        RandomAccessFile f = null;
        byte[] bytes = null;
        try {
            f = new RandomAccessFile(installation, "r");
            // The whole file is read; a UUID string is 36 ASCII characters, so a file from
            // writeInstallationFile is 36 bytes.
            bytes = new byte[(int) f.length()];
            f.readFully(bytes);
        } finally {
            if (f != null) {
                f.close();
            }
        }
        return new String(bytes);
    }


    private static void writeInstallationFile(File installation)
            throws IOException {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(installation);
            String id = UUID.randomUUID().toString();
            out.write(id.getBytes());
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }
}
