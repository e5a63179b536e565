/*
 * Stores WebPlugin records in one SQLCipher table and keeps one row per plugin name by looking the
 * name up before each write. The batch insert wraps every per-item upsert in a single transaction
 * under a static lock. query returns the stored plugins minus those with updateType 2, while
 * getHashMap returns every row keyed by name. genContentValues and cursorToItem map the same
 * columns in opposite directions, so a column added to CREATE_SQL must be added to ALL_PROJECTION
 * and to both mappers. Each public call fetches the database again from DBInstance.
 */
package com.landania.firefly.plugin;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.landania.firefly.analysis.BehavioralStatistics;
import com.landania.firefly.db.DBHandler;
import com.landania.firefly.db.DBInstance;
import com.landania.firefly.db.TableInfo;
import com.landania.firefly.utils.CMBCLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class WebPluginDbHandler extends DBHandler<WebPlugin> {

    private static final String TAG = "WebPluginDbHandler";
    /**
     * Static, so it is shared across all handler instances, but only the batch insert takes it;
     * query, getHashMap and delete run without it.
     */
    private static final Object LOCK = new Object();

    private static final String TABLE_NAME = "table_plugin_web";

    private static final String _ID = "_id";

    private static final String COLUM_PLUGIN_ID = "pluginId";
    private static final String COLUM_NAME = "name";
    private static final String COLUM_DOWNLOAD_URL = "downloadUrl";
    private static final String COLUM_MD5 = "md5";
    private static final String COLUM_UPDATE_TYPE = "updateType";
    private static final String COLUM_STATE = "status";
    private static final String COLUM_TIMESTAMP = "timestamp";
    private static final String COLUM_VERSION = "pluginVersion";
    private static final String COLUM_FULL_DOWNLOAD_URL = "fullDownloadUrl";
    private static final String COLUM_FULL_MD5 = "fullMd5";
    private static final String COLUM_PATCH_DOWNLOAD_URL = "patchDownloadUrl";
    private static final String COLUM_PATCH_MD5 = "patchMd5";
    private static final String COLUM_URL_PREFIX = "urlPrefix";

    /**
     * cursorToItem looks columns up by name, so the order here does not matter, but every column
     * it reads must appear here.
     */
    private static final String[] ALL_PROJECTION = new String[] { _ID, COLUM_PLUGIN_ID, COLUM_NAME, COLUM_DOWNLOAD_URL,
            COLUM_MD5, COLUM_UPDATE_TYPE, COLUM_STATE, COLUM_TIMESTAMP, COLUM_VERSION, COLUM_FULL_DOWNLOAD_URL,
            COLUM_FULL_MD5, COLUM_PATCH_DOWNLOAD_URL, COLUM_PATCH_MD5, COLUM_URL_PREFIX };

    /**
     * The name column carries no UNIQUE constraint; one row per name is kept only by the lookup in
     * insert(item, db).
     */
    private final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " (" + _ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT," + COLUM_PLUGIN_ID + " TEXT, " + COLUM_NAME + " TEXT, "
            + COLUM_DOWNLOAD_URL + " TEXT, " + COLUM_MD5 + " TEXT, " + COLUM_UPDATE_TYPE + " INTEGER, " + COLUM_STATE
            + " INTEGER, " + COLUM_TIMESTAMP + " TEXT, " + COLUM_VERSION + " TEXT, " + COLUM_FULL_DOWNLOAD_URL
            + " TEXT, " + COLUM_FULL_MD5 + " TEXT, " + COLUM_PATCH_DOWNLOAD_URL + " TEXT, " + COLUM_PATCH_MD5
            + " TEXT, " + COLUM_URL_PREFIX + " TEXT);";

    public WebPluginDbHandler(Context context) {
        super(context);
    }

    @Override
    public TableInfo getTableInfo() {
        ArrayList<String> createSqlList = new ArrayList<>();
        createSqlList.add(CREATE_SQL);
        // The upgrade hook ignores both version numbers and always hands this table's CREATE_SQL
        // to DBHandler.upgrade.
        TableInfo tableInfo = new TableInfo(TABLE_NAME, createSqlList) {
            @Override
            public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                WebPluginDbHandler.super.upgrade(db, CREATE_SQL);
            }
        };
        return tableInfo;
    }

    /**
     * Map keys are ignored and only the values are written. A null map returns before the database
     * is opened.
     */
    public void insert(Map<String, WebPlugin> map) {
        synchronized (LOCK) {
            if (map == null) {
                return;
            }
            SQLiteDatabase db = null;
            try {
                db = DBInstance.getInstance(mContext).getDB();
            } catch (IOException e) {
                CMBCLog.e(TAG, e.getMessage(), e);
                return;
            }
            // One transaction for the whole batch means that if the loop throws,
            // setTransactionSuccessful is skipped and endTransaction discards every row of the
            // batch. Errors caught inside insert(item, db) are only logged and the batch carries
            // on.
            db.beginTransaction();
            try {
                Iterator<Map.Entry<String, WebPlugin>> iter = map.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, WebPlugin> entry = iter.next();
                    WebPlugin item = entry.getValue();
                    insert(item, db);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                CMBCLog.e(TAG, e.getMessage(), e);
                BehavioralStatistics.onError(mContext, e.getMessage());
            } finally {
                // Runs on success and on failure, so the transaction is always closed and the lock
                // is released with no transaction left open.
                db.endTransaction();
            }
        }
    }

    @Override
    protected void insert(WebPlugin item, SQLiteDatabase db) {
        if (db == null || item == null || TextUtils.isEmpty(item.name)) {
            return;
        }
        Cursor c = db.query(TABLE_NAME, null, COLUM_NAME + "=? ", new String[] { item.name }, null, null, null);
        try {
            ContentValues cv = genContentValues(item);
            if (c != null && c.moveToNext()) {
                // Only the first matching row is updated; the _id is built into the where clause
                // as a number rather than passed as an argument.
                db.update(TABLE_NAME, cv, _ID + "=" + c.getLong(c.getColumnIndexOrThrow(_ID)), null);
            } else {
                db.insert(TABLE_NAME, null, cv);
            }
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    @Override
    public ArrayList<WebPlugin> query() {
        SQLiteDatabase db = null;
        try {
            db = DBInstance.getInstance(mContext).getDB();
        } catch (IOException e) {
            CMBCLog.e(TAG, e.getMessage(), e);
            return null;
        }
        if (db == null) {
            return null;
        }
        ArrayList<WebPlugin> list = new ArrayList<>();
        Cursor c = null;
        try {
            c = db.query(TABLE_NAME, ALL_PROJECTION, null, null, null, null, null);
            if (c != null) {
                while (c.moveToNext()) {
                    WebPlugin item = cursorToItem(c);
                    // Rows with updateType 2 stay in the table and still appear in getHashMap and
                    // in name lookups; they are left out only here.
                    if (item != null && item.updateType != 2) {
                        list.add(item);
                    }
                }
            }
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    /**
     * Returns every row, including those with updateType 2, keyed by name. If two rows share a
     * name, the one read later replaces the earlier one.
     */
    public HashMap<String, WebPlugin> getHashMap() {
        SQLiteDatabase db = null;
        try {
            db = DBInstance.getInstance(mContext).getDB();
        } catch (IOException e) {
            CMBCLog.e(TAG, e.getMessage(), e);
            return null;
        }
        if (db == null) {
            return null;
        }
        HashMap<String, WebPlugin> list = new HashMap<>();
        Cursor c = null;
        try {
            c = db.query(TABLE_NAME, ALL_PROJECTION, null, null, null, null, null);
            if (c != null) {
                while (c.moveToNext()) {
                    WebPlugin item = cursorToItem(c);
                    if (item != null) {
                        list.put(item.name, item);
                    }
                }
            }
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    @Override
    protected ContentValues genContentValues(WebPlugin item) {
        ContentValues cv = new ContentValues();
        cv.put(COLUM_PLUGIN_ID, item.pluginId);
        cv.put(COLUM_NAME, item.name);
        cv.put(COLUM_DOWNLOAD_URL, item.downloadUrl);
        cv.put(COLUM_MD5, item.md5);
        cv.put(COLUM_UPDATE_TYPE, item.updateType);
        // A null status is stored as the DOWNLOAD value, so the state column never receives null
        // from this method.
        cv.put(COLUM_STATE, item.status != null ? item.status.getValue() : FwPluginStatus.DOWNLOAD.getValue());
        cv.put(COLUM_TIMESTAMP, item.timestamp);
        cv.put(COLUM_VERSION, item.version);
        cv.put(COLUM_FULL_DOWNLOAD_URL, item.fullDownloadUrl);
        cv.put(COLUM_FULL_MD5, item.fullMd5);
        cv.put(COLUM_PATCH_DOWNLOAD_URL, item.patchDownloadUrl);
        cv.put(COLUM_PATCH_MD5, item.patchMd5);
        cv.put(COLUM_URL_PREFIX, item.urlPrefix);
        return cv;
    }

    @Override
    protected WebPlugin cursorToItem(Cursor c) {
        if (c != null) {
            WebPlugin item = new WebPlugin();
            item.pluginId = c.getString(c.getColumnIndex(COLUM_PLUGIN_ID));
            item.name = c.getString(c.getColumnIndex(COLUM_NAME));
            item.downloadUrl = c.getString(c.getColumnIndex(COLUM_DOWNLOAD_URL));
            item.md5 = c.getString(c.getColumnIndex(COLUM_MD5));
            item.updateType = c.getInt(c.getColumnIndex(COLUM_UPDATE_TYPE));
            item.status = FwPluginStatus.get(c.getInt(c.getColumnIndex(COLUM_STATE)));
            item.timestamp = c.getString(c.getColumnIndex(COLUM_TIMESTAMP));
            item.version = c.getString(c.getColumnIndex(COLUM_VERSION));
            item.fullDownloadUrl = c.getString(c.getColumnIndex(COLUM_FULL_DOWNLOAD_URL));
            item.fullMd5 = c.getString(c.getColumnIndex(COLUM_FULL_MD5));
            item.patchDownloadUrl = c.getString(c.getColumnIndex(COLUM_PATCH_DOWNLOAD_URL));
            item.patchMd5 = c.getString(c.getColumnIndex(COLUM_PATCH_MD5));
            item.urlPrefix = c.getString(c.getColumnIndex(COLUM_URL_PREFIX));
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
     * Removes every row with that name and returns true if at least one was removed. Returns false
     * when nothing matched or the database can't be obtained. It does not take LOCK, so it can run
     * alongside a batch insert.
     */
    public boolean delete(String pluginName) {
        boolean ret = false;
        SQLiteDatabase db = null;
        try {
            db = DBInstance.getInstance(mContext).getDB();
        } catch (IOException e) {
            CMBCLog.e(TAG, e.getMessage(), e);
            return false;
        }
        if (db != null) {
            int temp = db.delete(TABLE_NAME, COLUM_NAME + "=?", new String[] { pluginName });
            if (temp > 0) {
                ret = true;
            }
        }
        return ret;
    }

}
