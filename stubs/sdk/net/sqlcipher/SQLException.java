/*
 * Stand-in for SQLCipher for Android (net.sqlcipher): its SQLException, thrown by the stand-in's
 * SQLiteDatabase where android.database.sqlite throws android.database.SQLException.
 */
package net.sqlcipher;

public class SQLException extends android.database.SQLException {
    public SQLException(String message, Throwable cause) {
        super(message, cause);
    }
}
