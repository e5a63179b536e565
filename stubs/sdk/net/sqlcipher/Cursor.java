/*
 * Stand-in for SQLCipher for Android (net.sqlcipher), whose native library cannot load on a JVM.
 * Only the members firefly calls; everything hands on to android.database.sqlite (the password is accepted, not used).
 */
package net.sqlcipher;

/** SQLCipher's cursor type: an android.database.Cursor. */
public interface Cursor extends android.database.Cursor {
}
