/*
 * Stores one shaList string per miniAppId in its own table. insert upserts by miniAppId, query()
 * returns all rows, and query(miniAppId) returns the first row for that id. delete(miniAppId)
 * removes the matching rows and reports whether any were removed. When the database cannot be
 * opened, the methods print the stack trace and return null or false. Query and insert errors are
 * not caught here and reach the caller, but the finally blocks still close any open cursor.
 */
package com.landania.firefly.plugin;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.landania.firefly.db.DBHandler;
import com.landania.firefly.db.DBInstance;
import com.landania.firefly.db.TableInfo;

import java.io.IOException;
import java.util.ArrayList;

import net.sqlcipher.Cursor;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

public class WebPluginShaDbHandler extends DBHandler<WebPluginSha> {
    private static final String TAG = WebPluginShaDbHandler.class.getSimpleName();

    private static final String TABLE_NAME = "table_mini_app_sha";
    private static final String _ID = "_id";
    private static final String COLUMN_MINI_APP_ID = "miniAppId";
    private static final String COLUMN_MINI_SHA_LIST = "shaList";

    private static final String[] ALL_PROJECTION = {
            _ID, COLUMN_MINI_APP_ID, COLUMN_MINI_SHA_LIST
    };

    /**
     * No unique constraint is declared on miniAppId; the lookup in insert is what prevents
     * duplicate rows.
     */
    private final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " ("
            + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + COLUMN_MINI_APP_ID + " TEXT, "
            + COLUMN_MINI_SHA_LIST + " TEXT"
            + ");";

    public WebPluginShaDbHandler(Context context) {
        super(context);
    }

    @Override
    public TableInfo getTableInfo() {
        ArrayList<String> createSqlList = new ArrayList<>();
        createSqlList.add(CREATE_SQL);
        return new TableInfo(TABLE_NAME, createSqlList) {
            @Override
            public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                WebPluginShaDbHandler.super.upgrade(db, CREATE_SQL);
            }
        };
    }

    /**
     * Check if the two appId is the same, avoid to repeat insert.
     * @param t item
     * @param db SQLiteDatabase
     */
    @Override
    protected void insert(WebPluginSha t, SQLiteDatabase db) {
        if (db == null || t == null || TextUtils.isEmpty(t.miniAppId)) {
            return;
        }

        // The query runs before the try block, so if it throws, the exception reaches the caller
        // and there is no cursor to close.
        Cursor c = db.query(TABLE_NAME, null, COLUMN_MINI_APP_ID + "=? ", new String[]{t.miniAppId}, null, null, null);
        try {
            ContentValues values = genContentValues(t);

            boolean updated = false;
            if (c != null) {
                // Every row with this miniAppId is overwritten, so any existing duplicates all end
                // up with the same values. A new row is inserted only when no row matched.
                while (c.moveToNext()) {
                    db.update(TABLE_NAME, values, _ID + "=" + c.getLong(c.getColumnIndexOrThrow(_ID)), null);
                    updated = true;
                }
            }
            if (!updated) {
                db.insert(TABLE_NAME, null, values);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * query all data.
     *
     * @return WebPluginSha list
     */
    @Override
    public ArrayList<WebPluginSha> query() {
        // Returns null when the database is unavailable. Otherwise it returns a list, which may be
        // empty, built from every row.
        SQLiteDatabase database = null;
        try {
            database = DBInstance.getInstance(mContext).getDB();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (database == null) {
            return null;
        }

        ArrayList<WebPluginSha> list = new ArrayList<>();

        Cursor c = null;
        try {
            c = database.query(WebPluginShaDbHandler.TABLE_NAME, ALL_PROJECTION,
                    null, null,
                    null, null, null);
            if (c != null) {
                while (c.moveToNext()) {
                    WebPluginSha item = cursorToItem(c);
                    if (item != null) {
                        list.add(item);
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return list;
    }

    /**
     * query data by miniAppId
     */
    public WebPluginSha query(final String miniAppId) {
        // A null id returns null before the database is touched.
        if (miniAppId == null) {
            return null;
        }
        SQLiteDatabase database = null;
        try {
            database = DBInstance.getInstance(mContext).getDB();
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (database == null) {
            return null;
        }

        Cursor c = null;
        try {
            String selection = COLUMN_MINI_APP_ID + " = ?";
            String[] selectionArgs = new String[]{miniAppId};
            c = database.query(WebPluginShaDbHandler.TABLE_NAME, ALL_PROJECTION, selection, selectionArgs,
                    null, null, null);
            if (c != null) {
                while (c.moveToNext()) {
                    String appId = c.getString(c.getColumnIndex(COLUMN_MINI_APP_ID));
                    // This check repeats the SQL filter. The first matching row is returned, and
                    // the finally block closes the cursor even on that early return.
                    if (appId != null && appId.equals(miniAppId)) {
                        WebPluginSha item = new WebPluginSha();
                        item.miniAppId = appId;
                        item.shaList = c.getString(c.getColumnIndex(COLUMN_MINI_SHA_LIST));
                        return item;
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return null;
    }

    @Override
    protected ContentValues genContentValues(WebPluginSha item) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_MINI_APP_ID, item.miniAppId);
        cv.put(COLUMN_MINI_SHA_LIST, item.shaList);
        return cv;
    }

    @Override
    protected WebPluginSha cursorToItem(Cursor c) {
        if(c != null) {
            WebPluginSha item = new WebPluginSha();
            item.miniAppId = c.getString(c.getColumnIndex(COLUMN_MINI_APP_ID));
            item.shaList = c.getString(c.getColumnIndex(COLUMN_MINI_SHA_LIST));
            return item;
        }
        return null;
    }

    @Override
    protected String getTabName() {
        return TABLE_NAME;
    }

    @Override
    protected String[] getAllProjection() {
        return ALL_PROJECTION;
    }

    /**
     * delete data by miniAppId
     */
    public boolean delete(final String miniAppId) {
        SQLiteDatabase database = null;
        try {
            database = DBInstance.getInstance(mContext).getDB();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // deleteCnt starts at -1, so a caught SQLException or IllegalStateException returns false,
        // the same result as deleting zero rows.
        int deleteCnt = -1;
        if (database != null) {
            try {
                deleteCnt = database.delete(WebPluginShaDbHandler.TABLE_NAME,
                        COLUMN_MINI_APP_ID + "=?",
                        new String[]{miniAppId});
            } catch (SQLException sqlException) {
                sqlException.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        } else {
            return false;
        }
        return deleteCnt > 0;
    }
}
