/*
 * Stores cache records in a SQLite table of path and validTime through the DBHandler base class,
 * which takes its table name, projection and row conversion from the overrides here. Writes are
 * upserts keyed on path, so a path holds at most one row as long as rows only enter through
 * insert. Deletion removes every row for each given path inside one transaction.
 */
package com.landania.firefly.resource;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.landania.firefly.db.DBHandler;
import com.landania.firefly.db.DBInstance;
import com.landania.firefly.db.TableInfo;
import com.landania.firefly.utils.CMBCLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class FileCacheDbHandler extends DBHandler<FfCacheFile> {
    private static final String        TABLE_NAME    = "table_file_cache";
    private static final String        TAG           = "FileCacheDbHandler";
    private static final String        CREATE_SQL    = "CREATE TABLE " + TABLE_NAME + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "path TEXT, " + "validTime LONG);";
    private static final String        _ID           = "_id";
    static final String        COLUM_PATH    = "path";
    static final String                COLUM_VALID_TIME = "validTime";

    private static final String[] ALL_PROJECTION = new String[] { _ID, COLUM_PATH, COLUM_VALID_TIME };

    @Override public TableInfo getTableInfo() {
        ArrayList<String> createSqlList = new ArrayList<>();
        createSqlList.add(CREATE_SQL);
        // On a schema upgrade the table is rebuilt through the base class's upgrade with the same
        // create statement, whatever the old and new versions are.
        TableInfo info = new TableInfo(TABLE_NAME, createSqlList) {
            @Override public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                FileCacheDbHandler.super.upgrade(db, CREATE_SQL);
            }
        };

        return info;
    }

    public FileCacheDbHandler(Context context) {
        super(context);
    }

    @Override protected String getTabName() {
        return TABLE_NAME;
    }

    @Override protected String[] getAllProjection() {
        return ALL_PROJECTION;
    }

    @Override protected ContentValues genContentValues(FfCacheFile item) {
        ContentValues cv = new ContentValues();
        cv.put(COLUM_PATH, item.path);
        cv.put(COLUM_VALID_TIME, item.validTime);
        return cv;
    }

    /**
     * Maps a row by column name; the _id column is part of the projection but is not kept in the
     * record.
     */
    @Override protected FfCacheFile cursorToItem(Cursor c) {
        if (c != null) {
            FfCacheFile t = new FfCacheFile();
            t.path = c.getString(c.getColumnIndex(COLUM_PATH));
            t.validTime = c.getLong(c.getColumnIndex(COLUM_VALID_TIME));
            return t;
        }
        return null;
    }

    @Override protected void insert(FfCacheFile item, SQLiteDatabase db) {
        if (db == null || item == null) {
            return;
        }

        // Records without a path are skipped, since the path is the lookup key for the upsert.
        if (TextUtils.isEmpty(item.path)) {
            return;
        }
        
        // Looks up an existing row for this path: if one is found, its _id is used to overwrite
        // path and validTime in place; otherwise a new row is added. Example: saving a path that
        // already has a row with _id 7 updates row 7 instead of adding a second row.
        Cursor c = db.query(getTabName(), null, COLUM_PATH + "=? ", new String[] { item.path }, null, null, null);
        try {
            ContentValues cv = genContentValues(item);
            if (c != null && c.moveToNext()) {
                long key = c.getLong(c.getColumnIndexOrThrow(_ID));
                db.update(getTabName(), cv, _ID + "=" + key, null);
            } else {
                db.insert(getTabName(), null, cv);
            }  
        } finally {
            if (c != null) {
                c.close();
            }
        }       
    }

    public void delete(List<FfCacheFile> fileList) {
        if (fileList == null) {
            return;
        }
        SQLiteDatabase db = null;
        try {
            // If the database cannot be opened, the failure is only logged and nothing is deleted.
            db = DBInstance.getInstance(mContext).getDB();
        } catch (IOException e) {
            // log and return
            CMBCLog.e(TAG, e.getMessage(), e);
            return;
        }
        try {
            // All deletes share one transaction: if any of them throws, endTransaction runs
            // without setTransactionSuccessful and the earlier deletes roll back.
            db.beginTransaction();
            for (FfCacheFile t : fileList) {
                // Entries with an empty path are skipped rather than matched against rows by an
                // empty key.
                if (!TextUtils.isEmpty(t.path)) {
                    db.delete(getTabName(), COLUM_PATH + "=? ", new String[] { t.path });
                }
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
