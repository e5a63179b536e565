/*
 * Stores web plugin records in a SQLCipher table and treats the plugin name as the record key.
 * Each write goes through insert(item, db), which looks up a row by name and either updates it or
 * adds a new one. Deletes also match on name, and getHashMap reads every row back into a map keyed
 * by name. The batch insert and delete wrap their per-item calls in one transaction. The mapping,
 * deleteList and rewrite fields are stored as JSON text through WebPluginInfo's static helpers,
 * and cursorToItem turns that text back into objects.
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
import java.util.List;
import java.util.Map;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * The table declares no unique constraint on name, so the name lookup in insert is what keeps it
 * to one row per plugin.
 */
public class WebPluginInfoDbHandler extends DBHandler<WebPluginInfo> {

    private static final String TAG = "WebPluginDbHandler";

    private static final String TABLE_NAME = "table_plugin_web_info";
    private static final String _ID = "_id";
    static final String COLUM_DOMAIN = "domain";
    static final String COLUM_NAME = "name";
    static final String COLUM_SIZE = "size";
    static final String COLUM_TIMESTAMP = "timestamp";
    static final String COLUM_VERSION = "version";
    static final String COLUM_MAPPING = "mapping";
    static final String COLUM_DELETE_LIST = "deleteList";
    static final String COLUM_PROTOCOL_VERSION = "protocolVersion";
    static final String COLUM_REWRITE = "rewrite";

    /**
     * The size and timestamp columns are stored as TEXT, while version and protocolVersion are
     * INTEGER. The mapping, deleteList and rewrite columns hold JSON strings built in
     * genContentValues.
     */
    private static final String CREATE_SQL =
            "CREATE TABLE "
                    + TABLE_NAME
                    + " ("
                    + _ID
                    + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLUM_DOMAIN
                    + " TEXT, "
                    + COLUM_NAME
                    + " TEXT, "
                    + COLUM_SIZE
                    + " TEXT, "
                    + COLUM_TIMESTAMP
                    + " TEXT, "
                    + COLUM_VERSION
                    + " INTEGER, "
                    + COLUM_MAPPING
                    + " TEXT, "
                    + COLUM_DELETE_LIST
                    + " TEXT, "
                    + COLUM_PROTOCOL_VERSION
                    + " INTEGER, "
                    + COLUM_REWRITE
                    + " TEXT"
                    + ");";

    /**
     * cursorToItem finds each column by name, so the order of this array does not affect how rows
     * are read.
     */
    private static final String[] ALL_PROJECTION = {
            _ID, COLUM_DOMAIN, COLUM_NAME, COLUM_SIZE, COLUM_TIMESTAMP,
            COLUM_VERSION, COLUM_MAPPING, COLUM_DELETE_LIST, COLUM_PROTOCOL_VERSION, COLUM_REWRITE
    };

    public WebPluginInfoDbHandler(Context context) {
        super(context);
    }

    @Override
    public TableInfo getTableInfo() {
        ArrayList<String> createSqlList = new ArrayList<>();
        createSqlList.add(CREATE_SQL);

        // For every version change, whatever oldVersion and newVersion are, the work is handed to
        // the base-class upgrade with the same CREATE_SQL.
        TableInfo tbInfo = new TableInfo(TABLE_NAME, createSqlList) {
            @Override
            public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                WebPluginInfoDbHandler.super.upgrade(db, CREATE_SQL);
            }
        };

        return tbInfo;
    }

    /**
     * The map keys are ignored, and each value is upserted by its own name field. Null values and
     * values with an empty name are skipped inside insert(item, db).
     */
    public void insert(Map<String, WebPluginInfo> plugins) {
        if(plugins == null)
            return;

        SQLiteDatabase db;
        try {
            // If the database cannot be opened, the error is logged and nothing is written.
            db = DBInstance.getInstance(mContext).getDB();
        } catch (IOException e) {
            CMBCLog.e(TAG, e.getMessage(), e);
            return;
        }

        // The whole batch runs in one transaction, so either all the statements are committed
        // together or none are.
        db.beginTransaction();
        try {
            Iterator<Map.Entry<String, WebPluginInfo>> iter = plugins.entrySet().iterator();
            while(iter.hasNext())
            {
                Map.Entry<String, WebPluginInfo> entry = iter.next();
                WebPluginInfo item = entry.getValue();
                insert(item, db);
            }
            // insert(item, db) catches its own exceptions, so one failed item does not stop this
            // line from running. The rows that did succeed are still committed.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
            BehavioralStatistics.onError(mContext, e.getMessage());
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached; otherwise the
            // batch is rolled back.
            db.endTransaction();
        }
    }

    @Override
    protected synchronized void insert(WebPluginInfo item, SQLiteDatabase db) {
        if(db == null || item == null || TextUtils.isEmpty(item.name))
            return;

        Cursor c = null;
        try{
            c = db.query(TABLE_NAME, null, COLUM_NAME + "=? ", new String[]{item.name}, null, null, null);
            ContentValues cv = genContentValues(item);

            // A null cursor is treated the same as finding no matching row.
            if(c == null || !c.moveToNext())
                db.insert(TABLE_NAME, null, cv);
            else
                db.update(TABLE_NAME, cv, _ID + "=" + c.getLong(c.getColumnIndexOrThrow(_ID)), null);
        }
        catch(Exception e){
            CMBCLog.e(TAG, e.getMessage(), e);
            BehavioralStatistics.onError(mContext, e.getMessage());
        }
        finally{
            if(c != null)
                c.close();
        }
    }

    /**
     * Follows the same single-transaction pattern as the batch insert. delete(t, db) logs its own
     * errors, so the commit still happens even if one delete fails.
     */
    public synchronized void delete(List<WebPluginInfo> items) {
        if(items == null)
            return;

        SQLiteDatabase db;
        try {
            db = DBInstance.getInstance(mContext).getDB();
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
            return;
        }

        db.beginTransaction();
        try {
            for(WebPluginInfo t :items)
            {
                delete(t, db);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
            BehavioralStatistics.onError(mContext, e.getMessage());
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes one item with no surrounding transaction. Any failure is only logged.
     */
    synchronized public void delete(WebPluginInfo item) {
        SQLiteDatabase db;
        try {
            db = DBInstance.getInstance(mContext).getDB();
            delete(item, db);
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Removes every row whose name equals item.name, so duplicate rows with that name all go.
     */
    synchronized protected void delete(WebPluginInfo item, SQLiteDatabase db) {
        if(db == null || item == null)
            return;

        try{
            db.delete(TABLE_NAME, COLUM_NAME + " =? ", new String[]{item.name});
        }
        catch(Exception e){
            CMBCLog.e(TAG, e.getMessage(), e);
            BehavioralStatistics.onError(mContext, e.getMessage());
        }
    }

    @Override
    protected ContentValues genContentValues(WebPluginInfo item) {
        ContentValues cv = new ContentValues();
        cv.put(COLUM_DOMAIN, item.domain);
        cv.put(COLUM_NAME, item.name);
        cv.put(COLUM_SIZE, item.size);
        cv.put(COLUM_TIMESTAMP, item.timestamp);
        cv.put(COLUM_VERSION, item.version);
        if(item.mapping != null)
            cv.put(COLUM_MAPPING, WebPluginInfo.mappingToJson(item.mapping));
        if(item.deleteList != null)
            cv.put(COLUM_DELETE_LIST, WebPluginInfo.deleteListToJson(item.deleteList));
        cv.put(COLUM_PROTOCOL_VERSION, item.protocolVersion);
        if(item.rewrite != null)
            cv.put(COLUM_REWRITE, WebPluginInfo.rewriteToJson(item.rewrite));
        return cv;
    }

    @Override
    protected WebPluginInfo cursorToItem(Cursor c) {
        if(c != null)
        {
            WebPluginInfo item = new WebPluginInfo();
            item.domain = c.getString(c.getColumnIndex(COLUM_DOMAIN));
            item.name = c.getString(c.getColumnIndex(COLUM_NAME));
            item.size = c.getString(c.getColumnIndex(COLUM_SIZE));
            item.timestamp = c.getString(c.getColumnIndex(COLUM_TIMESTAMP));
            item.version = c.getInt(c.getColumnIndex(COLUM_VERSION));
            item.mapping = WebPluginInfo.getMapping(c.getString(c.getColumnIndex(COLUM_MAPPING)));
            item.deleteList = WebPluginInfo.getDeleteList(c.getString(c.getColumnIndex(COLUM_DELETE_LIST)));
            item.protocolVersion = c.getInt(c.getColumnIndex(COLUM_PROTOCOL_VERSION));
            item.rewrite = WebPluginInfo.getRewrite(c.getString(c.getColumnIndex(COLUM_REWRITE)));
            return item;
        }

        return null;
    }

    /**
     * Returns null if the database cannot be opened. Otherwise it returns a map from name to
     * plugin covering every row.
     */
    synchronized public HashMap<String, WebPluginInfo> getHashMap() {
        SQLiteDatabase db;

        try {
            db = DBInstance.getInstance(mContext).getDB();
        } catch (IOException e) {
            CMBCLog.e(TAG, e.getMessage(), e);
            return null;
        }

        if(db == null)
            return null;

        HashMap<String, WebPluginInfo> list = new HashMap<>();
        Cursor c = null;
        try {
            c = DBInstance.getInstance(mContext).getDB().query(TABLE_NAME, ALL_PROJECTION, null, null, null, null, null);
            if (c == null)
                return list;

            while (c.moveToNext()) {
                WebPluginInfo item = cursorToItem(c);

                // If two rows share a name, the one read later replaces the earlier one in the
                // map.
                if(item != null)
                    list.put(item.name, item);
            }
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        } finally {
            if (c != null)
                c.close();
        }

        // If the query throws, the error is logged and the entries collected so far are returned
        // instead of null.
        return list;
    }

    @Override
    protected String getTabName() {
        return TABLE_NAME;
    }

    @Override
    protected String[] getAllProjection() {
        return ALL_PROJECTION;
    }
}
