/*
 * Stores SplashImage records in one SQLCipher table by filling in the hooks of the generic
 * DBHandler base. The table's columns mirror the JSON keys plus path, size and status.
 * genContentValues and cursorToItem convert between a record and a row, with booleans stored as 1
 * or 0 and read back as true when above 0. insert updates the row whose imgId matches or adds a
 * new one, and delete removes rows by imgId; both log and swallow database errors.
 */
package com.landania.firefly.splash;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.landania.firefly.db.DBHandler;
import com.landania.firefly.db.DBInstance;
import com.landania.firefly.db.TableInfo;
import com.landania.firefly.utils.CMBCLog;

import java.util.ArrayList;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class SplashImageDbHandler extends DBHandler<SplashImage> {
    private static final String TAG = SplashImageDbHandler.class.getSimpleName();

    private static final String TABLE_NAME = "table_splash_image";

    //table columns
    private static final String COLUMN_IMG_ID = SplashImage.JSON_IMG_ID;
    /**
     * Column names are the SplashImage JSON keys, so a JSON key and its column always share a
     * name.
     */
    private static final String COLUMN_IMG_URL = SplashImage.JSON_IMG_URL;
    private static final String COLUMN_IMG_MD5 = SplashImage.JSON_IMG_MD5;
    private static final String COLUMN_SPLASH_START = SplashImage.JSON_SPLASH_START;
    private static final String COLUMN_SPLASH_END = SplashImage.JSON_SPLASH_END;
    private static final String COLUMN_PUB_DATE = SplashImage.JSON_PUB_DATE;
    private static final String COLUMN_JUMP_FLAG = SplashImage.JSON_JUMP_FLAG;
    private static final String COLUMN_URL_TYPE = SplashImage.JSON_URL_TYPE;
    private static final String COLUMN_LOAD_URL = SplashImage.JSON_LOAD_URL;
    private static final String COLUMN_URL_PARAM = SplashImage.JSON_URL_PARAM;
    private static final String COLUMN_LOGIN_FLAG = SplashImage.JSON_LOGIN_FLAG;
    private static final String COLUMN_TITLE_FLAG = SplashImage.JSON_TITLE_FLAG;
    private static final String COLUMN_TITLE_NAME = SplashImage.JSON_TITLE_NAME;
    private static final String COLUMN_NEED_REQ = SplashImage.JSON_NEED_REQ;
    private static final String COLUMN_REQ_URL = SplashImage.JSON_REQ_URL;
    private static final String COLUMN_REQ_PARAM = SplashImage.JSON_REQ_PARAM;
    private static final String COLUMN_WAIT_FLAG = SplashImage.JSON_WAIT_FLAG;
    private static final String COLUMN_WAIT_TIME = SplashImage.JSON_WAIT_TIME;
    private static final String COLUMN_PATH = "path";
    private static final String COLUMN_SIZE = "size";
    private static final String COLUMN_STATUS = "status";

    private static final String _ID = "_id";

    /**
     * _id followed by all 21 data columns, in the same order as CREATE_SQL; handed out through
     * getAllProjection.
     */
    private static final String[] ALL_PROJECTION = new String[]{_ID,
            COLUMN_IMG_ID, COLUMN_IMG_URL, COLUMN_IMG_MD5, COLUMN_SPLASH_START, COLUMN_SPLASH_END,
            COLUMN_PUB_DATE, COLUMN_JUMP_FLAG, COLUMN_URL_TYPE, COLUMN_LOAD_URL, COLUMN_URL_PARAM,
            COLUMN_LOGIN_FLAG, COLUMN_TITLE_FLAG, COLUMN_TITLE_NAME, COLUMN_NEED_REQ, COLUMN_REQ_URL,
            COLUMN_REQ_PARAM, COLUMN_WAIT_FLAG, COLUMN_WAIT_TIME, COLUMN_PATH, COLUMN_SIZE, COLUMN_STATUS};

    /**
     * Each row gets an autoincrement _id. imgId has no unique constraint, so keeping one row per
     * imgId depends on insert looking up the row before writing. The three flags and status are
     * INTEGER, and size is TEXT.
     */
    private final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " ("
            + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + COLUMN_IMG_ID + " TEXT, "
            + COLUMN_IMG_URL + " TEXT, "
            + COLUMN_IMG_MD5 + " TEXT, "
            + COLUMN_SPLASH_START + " TEXT, "
            + COLUMN_SPLASH_END + " TEXT, "
            + COLUMN_PUB_DATE + " TEXT, "
            + COLUMN_JUMP_FLAG + " INTEGER, "
            + COLUMN_URL_TYPE + " TEXT, "
            + COLUMN_LOAD_URL + " TEXT, "
            + COLUMN_URL_PARAM + " TEXT, "
            + COLUMN_LOGIN_FLAG + " TEXT, "
            + COLUMN_TITLE_FLAG + " INTEGER, "
            + COLUMN_TITLE_NAME + " TEXT, "
            + COLUMN_NEED_REQ + " INTEGER, "
            + COLUMN_REQ_URL + " TEXT, "
            + COLUMN_REQ_PARAM + " TEXT, "
            + COLUMN_WAIT_FLAG + " INTEGER, "
            + COLUMN_WAIT_TIME + " TEXT, "
            + COLUMN_PATH + " TEXT, "
            + COLUMN_SIZE + " TEXT, "
            + COLUMN_STATUS + " INTEGER"
            + ")";

    public SplashImageDbHandler(Context context) {
        super(context);
    }

    @Override
    public TableInfo getTableInfo() {
        // The table description handed to the base class holds this single create statement.
        final ArrayList<String> createSQLS = new ArrayList<>();
        createSQLS.add(CREATE_SQL);
        TableInfo tableInfo = new TableInfo(TABLE_NAME, createSQLS) {
            @Override
            public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // oldVersion and newVersion are not consulted; every version change passes the
                // same create statement to the base upgrade.
                SplashImageDbHandler.super.upgrade(db, CREATE_SQL);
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

    @Override
    protected ContentValues genContentValues(SplashImage item) {
        // Fills every stored column except _id, which SQLite assigns; status goes in as its int
        // code, and downloadCount is left out.
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_IMG_ID, item.imgId);
        contentValues.put(COLUMN_IMG_URL, item.imgUrl);
        contentValues.put(COLUMN_IMG_MD5, item.imgMd5);
        contentValues.put(COLUMN_SPLASH_START, item.splashStart);
        contentValues.put(COLUMN_SPLASH_END, item.splashEnd);
        contentValues.put(COLUMN_PUB_DATE, item.pubDate);
        contentValues.put(COLUMN_JUMP_FLAG, item.jumpFlag ? 1 : 0);
        contentValues.put(COLUMN_URL_TYPE, item.urlType);
        contentValues.put(COLUMN_LOAD_URL, item.loadUrl);
        contentValues.put(COLUMN_URL_PARAM, item.urlParam);
        contentValues.put(COLUMN_LOGIN_FLAG, item.loginFlag);
        contentValues.put(COLUMN_TITLE_FLAG, item.titleFlag ? 1 : 0);
        contentValues.put(COLUMN_TITLE_NAME, item.titleName);
        contentValues.put(COLUMN_NEED_REQ, item.needReq ? 1 : 0);
        contentValues.put(COLUMN_REQ_URL, item.reqUrl);
        contentValues.put(COLUMN_REQ_PARAM, item.reqParam);
        contentValues.put(COLUMN_WAIT_FLAG, item.waitFlag ? 1 : 0);
        contentValues.put(COLUMN_WAIT_TIME, item.waitTime);
        contentValues.put(COLUMN_PATH, item.path);
        contentValues.put(COLUMN_SIZE, item.size);
        contentValues.put(COLUMN_STATUS, item.status);
        return contentValues;
    }

    @Override
    protected SplashImage cursorToItem(Cursor cursor) {
        // Reads the row the cursor already points at without moving it, so the caller positions
        // the cursor first; returns null only for a null cursor. The constructor's UNDOWNLOAD is
        // replaced by the stored status, and null text columns come back as null.
        SplashImage splashImage = null;
        if (cursor != null) {
            splashImage = new SplashImage();
            splashImage.imgId = cursor.getString(cursor.getColumnIndex(COLUMN_IMG_ID));
            splashImage.imgUrl = cursor.getString(cursor.getColumnIndex(COLUMN_IMG_URL));
            splashImage.imgMd5 = cursor.getString(cursor.getColumnIndex(COLUMN_IMG_MD5));
            splashImage.splashStart = cursor.getString(cursor.getColumnIndex(COLUMN_SPLASH_START));
            splashImage.splashEnd = cursor.getString(cursor.getColumnIndex(COLUMN_SPLASH_END));
            splashImage.pubDate = cursor.getString(cursor.getColumnIndex(COLUMN_PUB_DATE));
            splashImage.jumpFlag = cursor.getInt(cursor.getColumnIndex(COLUMN_JUMP_FLAG)) > 0;
            splashImage.urlType = cursor.getString(cursor.getColumnIndex(COLUMN_URL_TYPE));
            splashImage.loadUrl = cursor.getString(cursor.getColumnIndex(COLUMN_LOAD_URL));
            splashImage.urlParam = cursor.getString(cursor.getColumnIndex(COLUMN_URL_PARAM));
            splashImage.loginFlag = cursor.getString(cursor.getColumnIndex(COLUMN_LOGIN_FLAG));
            splashImage.titleFlag = cursor.getInt(cursor.getColumnIndex(COLUMN_TITLE_FLAG)) > 0;
            splashImage.titleName = cursor.getString(cursor.getColumnIndex(COLUMN_TITLE_NAME));
            splashImage.needReq = cursor.getInt(cursor.getColumnIndex(COLUMN_NEED_REQ)) > 0;
            splashImage.reqUrl = cursor.getString(cursor.getColumnIndex(COLUMN_REQ_URL));
            splashImage.reqParam = cursor.getString(cursor.getColumnIndex(COLUMN_REQ_PARAM));
            splashImage.waitFlag = cursor.getInt(cursor.getColumnIndex(COLUMN_WAIT_FLAG)) > 0;
            splashImage.waitTime = cursor.getString(cursor.getColumnIndex(COLUMN_WAIT_TIME));
            splashImage.path = cursor.getString(cursor.getColumnIndex(COLUMN_PATH));
            splashImage.size = cursor.getString(cursor.getColumnIndex(COLUMN_SIZE));
            splashImage.status = cursor.getInt(cursor.getColumnIndex(COLUMN_STATUS));
        }
        return splashImage;
    }

    @Override
    protected void insert(SplashImage item, SQLiteDatabase db) {
        // Does nothing for a null database or item, or when imgUrl is null or empty; the row
        // itself is matched by imgId below.
        if (db == null || item == null || TextUtils.isEmpty(item.imgUrl)) {
            return;
        }

        Cursor cursor = null;
        try {
            String whereClause = COLUMN_IMG_ID + " = ?";
            String[] whereArgs = {item.imgId};
            // A null projection reads all columns; only whether any row matches is used.
            cursor = db.query(TABLE_NAME,
                    null,
                    whereClause,
                    whereArgs,
                    null,
                    null,
                    null);

            ContentValues cv = genContentValues(item);
            // moveToNext is true when at least one row has this imgId, and then every such row is
            // overwritten; otherwise a new row is added. Saving the same imgId twice gives one
            // insert, then one update, leaving one row.
            if (cursor != null && cursor.moveToNext()) {
                db.update(TABLE_NAME, cv, whereClause, whereArgs);
            } else {
                db.insert(TABLE_NAME, null, cv);
            }

        } catch (Exception e) {
            // Errors are logged and dropped, so the caller gets no sign that the write failed.
            CMBCLog.e(TAG, e.getMessage(), e);
        } finally {
            // Closed in finally so the cursor is released on both success and error.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns true only when at least one row with the item's imgId was removed; a null item,
     * empty imgUrl, missing database or exception all give false. Unlike insert, it takes the
     * shared database from DBInstance instead of receiving one.
     */
    public boolean delete(SplashImage item) {
        if (item == null || TextUtils.isEmpty(item.imgUrl)) {
            return false;
        }

        try {
            SQLiteDatabase db = DBInstance.getInstance(mContext).getDB();
            if (db != null) {
                String whereClause = COLUMN_IMG_ID + " = ?";
                String[] whereArgs = {item.imgId};
                return db.delete(TABLE_NAME, whereClause, whereArgs) > 0;
            }
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        }
        return false;
    }

}
