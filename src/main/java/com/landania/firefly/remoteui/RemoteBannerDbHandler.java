/*
 * Stores banners in table_remote_banner of the app's SQLCipher database, plugging table name,
 * projection, row conversion and upsert into the generic DBHandler. Rows are written by
 * genContentValues and read by cursorToItem, with desc saved together with its language variants
 * and resolved against the language given at construction. Reads through query and getHashMap keep
 * only banners whose status is set, while hasData counts every row.
 */
package com.landania.firefly.remoteui;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.landania.firefly.analysis.BehavioralStatistics;
import com.landania.firefly.db.DBHandler;
import com.landania.firefly.db.DBInstance;
import com.landania.firefly.db.TableInfo;
import com.landania.firefly.utils.CMBCLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Banner轮播项表的操作逻辑处理类
 */
public class RemoteBannerDbHandler extends DBHandler<RemoteBanner> {
    private static final String TAG = "RemoteBannerDbHandler";
    private static final String TABLE_NAME = "table_remote_banner";
    private static final String _ID = "_id";

    /**
     * Column names are the same strings as the JSON keys RemoteBanner.parse reads, such as img,
     * stus and urlParams.
     */
    static final String COLUM_BANNER_ID = "id";
    static final String COLUM_IMAGE = "img";
    static final String COLUM_TYPE = "type";
    static final String COLUM_URL = "url";
    static final String COLUM_TITLE = "title";
    static final String COLUM_TITLE_FLAG = "titleFlag";
    static final String COLUM_LOGIN_FLAG = "loginFlag";
     static final String COLUM_STATUS = "stus";
    static final String COLUM_DESC = "desc";
    static final String COLUM_URL_PARAMS = "urlParams";


    /**
     * Projection for full-row reads; cursorToItem looks columns up by name, so the shown code does
     * not rely on this order.
     */
    private static final String[] ALL_PROJECTION = new String[]{_ID, COLUM_BANNER_ID, COLUM_IMAGE, COLUM_TYPE
            , COLUM_URL, COLUM_TITLE, COLUM_TITLE_FLAG, COLUM_LOGIN_FLAG, COLUM_STATUS, COLUM_DESC, COLUM_URL_PARAMS};

    private String mLanguage;

    public RemoteBannerDbHandler(Context context) {
        super(context);
    }

    /**
     * The language is used only by cursorToItem to choose desc; the one-argument constructor
     * leaves it null.
     */
    public RemoteBannerDbHandler(Context context, String language) {
        super(context);
        mLanguage = language;
    }

    private static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " ("
            + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + COLUM_BANNER_ID + " TEXT, "
            + COLUM_IMAGE + " TEXT, "
            + COLUM_TYPE + " TEXT, "
            + COLUM_URL + " TEXT, "
            + COLUM_TITLE + " TEXT, "
            + COLUM_TITLE_FLAG + " INTEGER, "
            + COLUM_LOGIN_FLAG + " INTEGER, "
            + COLUM_STATUS + " INTEGER, "
            + COLUM_DESC + " TEXT, "
            + COLUM_URL_PARAMS + " TEXT"
            + ");";

    /**
     * The table is declared by its single CREATE statement, and on a schema version change the
     * upgrade hook hands that statement to DBHandler.upgrade.
     */
    @Override
    public TableInfo getTableInfo() {
        ArrayList<String> createSqlList = new ArrayList<>();
        createSqlList.add(CREATE_SQL);
        TableInfo tableInfo = new TableInfo(TABLE_NAME, createSqlList) {
            @Override
            public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                RemoteBannerDbHandler.super.upgrade(db, CREATE_SQL);
            }
        };
        return tableInfo;
    }

    /**
     * Filters the base result in place, dropping banners whose status is false, so callers see
     * only active ones; a null base result passes through.
     */
    @Override
    public ArrayList<RemoteBanner> query() {
        ArrayList<RemoteBanner> entryList = (ArrayList<RemoteBanner>) super.query();
        if (entryList != null) {
            Iterator<RemoteBanner> iterator = entryList.iterator();
            while (iterator.hasNext()) {
                RemoteBanner banner = iterator.next();
                if (!banner.status) {
                    iterator.remove();
                }
            }
        }
        return entryList;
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
     * Booleans become 1 or 0, and desc is stored together with descMap through
     * RemoteUi.languageMapToJson so cursorToItem can split them back apart.
     */
    @Override
    protected ContentValues genContentValues(RemoteBanner item) {
        ContentValues cv = new ContentValues();
        cv.put(COLUM_BANNER_ID, item.id);
        cv.put(COLUM_IMAGE, item.image);
        cv.put(COLUM_TYPE, item.type);
        cv.put(COLUM_URL, item.url);
        cv.put(COLUM_TITLE, item.title);
        cv.put(COLUM_TITLE_FLAG, item.titleFlag ? 1 : 0);
        cv.put(COLUM_LOGIN_FLAG, item.loginFlag);
        cv.put(COLUM_STATUS, item.status ? 1 : 0);
        cv.put(COLUM_DESC, RemoteUi.languageMapToJson(item.descMap, item.desc));
        cv.put(COLUM_URL_PARAMS, item.urlParams);
        return cv;
    }

    /**
     * Inverse of genContentValues. The stored desc goes through setLanguageVariable with
     * mLanguage; if that yields no item, desc and descMap stay null, unlike the JSON parse, which
     * keeps the raw string.
     */
    @Override
    protected RemoteBanner cursorToItem(Cursor c) {
        if (c != null) {
            RemoteBanner banner = new RemoteBanner();
            banner.id = c.getString(c.getColumnIndex(COLUM_BANNER_ID));
            banner.image = c.getString(c.getColumnIndex(COLUM_IMAGE));
            banner.type = c.getString(c.getColumnIndex(COLUM_TYPE));
            banner.url = c.getString(c.getColumnIndex(COLUM_URL));
            banner.title = c.getString(c.getColumnIndex(COLUM_TITLE));
            banner.titleFlag = c.getInt(c.getColumnIndex(COLUM_TITLE_FLAG)) > 0;
            banner.loginFlag = c.getString(c.getColumnIndex(COLUM_LOGIN_FLAG));
            banner.status = c.getInt(c.getColumnIndex(COLUM_STATUS)) > 0;
            RemoteUi.LanguageItem item = banner.setLanguageVariable(c.getString(c.getColumnIndex(COLUM_DESC)), mLanguage);
            if (item != null) {
                banner.desc = item.name;
                banner.descMap = item.nameMap;
            }
            banner.urlParams = c.getString(c.getColumnIndex(COLUM_URL_PARAMS));
            return banner;
        }

        return null;
    }


    /**
     * Upsert keyed on banner id: if a row with this id exists, the first match is updated by its
     * _id, otherwise a new row is inserted. A null database, null item or empty id is ignored, and
     * failures are logged and reported to BehavioralStatistics rather than thrown.
     */
    @Override
    protected void insert(RemoteBanner item, SQLiteDatabase db) {
        if (db == null || item == null || TextUtils.isEmpty(item.id))
            return;
        Cursor c = null;
        try {
            c = db.query(TABLE_NAME, null, COLUM_BANNER_ID + "=? ", new String[]{item.id}, null, null, null);
            ContentValues cv = genContentValues(item);
            if (c != null && c.moveToNext()) {
                db.update(TABLE_NAME, cv, _ID + "=" + c.getLong(c.getColumnIndexOrThrow(_ID)), null);
            } else {
                db.insert(TABLE_NAME, null, cv);
            }
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
            BehavioralStatistics.onError(mContext, e.getMessage());
        } finally {
            if (null != c) {
                c.close();
            }
        }
    }

    /**
     * 获取有效Banner的映射表（以id为键）
     */
    public HashMap<String, RemoteBanner> getHashMap() {
        // Returns null when the database cannot be opened, otherwise a map that is empty when no
        // active banner exists. Inactive rows are skipped, a later row with a repeated id replaces
        // the earlier one, and a failure part-way returns whatever was collected.
        SQLiteDatabase db;
        try {
            db = DBInstance.getInstance(mContext).getDB();
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
            return null;
        }
        if (db == null) {
            return null;
        }
        HashMap<String, RemoteBanner> list = new HashMap<>();
        Cursor c = null;
        try {
            c = DBInstance.getInstance(mContext).getDB().query(TABLE_NAME,
                    ALL_PROJECTION, null, null, null, null, null);
            if (c != null) {
                while (c.moveToNext()) {
                    RemoteBanner banner = cursorToItem(c);
                    if (banner == null || !banner.status)
                        continue;
                    list.put(banner.id, banner);
                }
            }
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        } finally {
            if (null != c) {
                c.close();
            }
        }
        return list;
    }


    /**
     * True only when the table holds at least one row, inactive banners included; any error gives
     * false.
     */
    public boolean hasData() {
        Cursor c = null;
        String[] target = new String[]{"count(*)"};
        try {
            c = DBInstance.getInstance(mContext).getDB().query(TABLE_NAME,
                    target, null, null, null, null, null);
            // count(*) always yields one row, so the count itself must be checked
            if (c != null && c.moveToNext() && c.getInt(0) > 0) {
                return true;
            }
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        } finally {
            if (null != c) {
                c.close();
            }
        }
        return false;
    }
}
