/* Stand-in for SQLCipher for Android (net.sqlcipher): transaction listener, as android.database.sqlite's. */
package net.sqlcipher.database;

public interface SQLiteTransactionListener extends android.database.sqlite.SQLiteTransactionListener {
}
