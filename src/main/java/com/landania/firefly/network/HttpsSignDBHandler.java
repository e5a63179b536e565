/*
 * Stores HttpsSignInfo records in an SQLCipher table of id, active flag and sign text. The
 * DBHandler base class drives the storage through getTableInfo, getAllProjection, genContentValues
 * and cursorToItem. insert is overridden to update or insert by sign value, so a sign already
 * stored is rewritten instead of being added twice.
 */
package com.landania.firefly.network;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.landania.firefly.analysis.BehavioralStatistics;
import com.landania.firefly.db.DBHandler;
import com.landania.firefly.db.TableInfo;
import com.landania.firefly.utils.CMBCLog;

import java.util.ArrayList;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * <br>类描述:证书SIGN 存储
 * <br>功能详细描述:
 *
 *
 */
public class HttpsSignDBHandler extends DBHandler<HttpsSignInfo> {
    private static final String _ID = "_id";
    private static final String COLUM_ID = "ID";
    private static final String COLUM_IS_ACTIVE = "IS_ACTIVE";
    private static final String COLUM_SIGN = "SIGN";
    private static final String TABLE_NAME = "table_signs";

    /**
     * _id is the autoincrement row key used by updates; IS_ACTIVE holds the boolean as INTEGER 1
     * or 0.
     */
    private static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " (" + _ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT," + COLUM_ID + " TEXT, " +
            COLUM_IS_ACTIVE + " INTEGER, " + COLUM_SIGN + " TEXT);";
    private static final String[] ALL_PROJECTION = new String[]{_ID, COLUM_ID,
            COLUM_IS_ACTIVE, COLUM_SIGN};
    private static final String TAG = HttpsSignDBHandler.class.getSimpleName();

    public HttpsSignDBHandler(Context context) {
        super(context);
    }

    @Override
    public TableInfo getTableInfo() {
        ArrayList<String> createSqlList = new ArrayList<String>();
        createSqlList.add(CREATE_SQL);
        TableInfo tableInfo = new TableInfo(TABLE_NAME, createSqlList) {
            @Override
            public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Every upgrade, whatever the old and new versions, is handed to the base upgrade
                // with the same create statement.
                HttpsSignDBHandler.super.upgrade(db, CREATE_SQL);
            }
        };
        return tableInfo;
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
     * Returns the cursor's column index, which is -1 when the column is absent.
     */
    protected int i(final Cursor cursor, final String columnName) {
        return cursor.getColumnIndex(columnName);
    }

    @Override
    protected ContentValues genContentValues(HttpsSignInfo item) {
        ContentValues cv = new ContentValues();
        cv.put(COLUM_ID, item.id);
        // true is stored as 1 and false as 0; cursorToItem reverses this by comparing with 1.
        cv.put(COLUM_IS_ACTIVE, item.isActive ? 1 : 0);
        cv.put(COLUM_SIGN, item.sign);
        return cv;
    }

    @Override
    protected HttpsSignInfo cursorToItem(Cursor c) {
        if (c == null) {
            return null;
        }
        HttpsSignInfo info = new HttpsSignInfo();
        info.sign = c.getString(i(c, COLUM_SIGN));
        // Any stored value other than 1, including 0 or a stray 2, reads back as inactive.
        info.isActive = c.getInt(i(c, COLUM_IS_ACTIVE)) == 1;
        info.id = c.getString(i(c, COLUM_ID));
        return info;
    }

    @Override
    protected void insert(HttpsSignInfo item, SQLiteDatabase db) {
        // The sign is the lookup key, so a null database, a null item or an empty sign is skipped
        // without writing anything.
        if (db == null || item == null || TextUtils.isEmpty(item.sign)) {
            return;
        }
        Cursor c = null;
        try {
            c = db.query(TABLE_NAME, null, COLUM_SIGN + "=? "
                    , new String[]{item.sign}, null, null, null);
            ContentValues cv = genContentValues(item);
            // When a row with the same sign exists, the first match is updated by its _id (a match
            // at _id 7 gives "_id=7"). Otherwise a new row is inserted.
            if (c != null && c.moveToNext()) {
                //存在就更新之
                long id = c.getLong(c.getColumnIndexOrThrow("_id"));
                db.update(TABLE_NAME, cv, "_id=" + id, null);
            } else {
                db.insert(TABLE_NAME, null, cv);
            }

        } catch (Exception e) {
            // Failures are logged and reported but not rethrown; the finally block still closes
            // the cursor.
            CMBCLog.e(TAG, e.getMessage(), e);
            BehavioralStatistics.onError(mContext, e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
