/*
 * Stores remote menu entries in an SQLCipher table and maps them to and from RemoteMenu objects.
 * Reads build each object with cursorToItem, which passes mLanguage along with the stored name and
 * description JSON. Every list or map read returns only rows whose menuStus is above zero. Writes
 * go through genContentValues: insert updates the row that has the same menuId or adds a new one,
 * while update and delete match rows by menuId. The database comes from the shared DBInstance on
 * each call, and most failures are logged and turned into a null, empty, zero or false result.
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class RemoteMenuDbHandler extends DBHandler<RemoteMenu> {

    /**
     * Language handed to setMenuName and setMenuDesc for every row read; it stays null when the
     * one-argument constructor is used.
     */
    private String mLanguage;

    public RemoteMenuDbHandler(Context context, String language) {
        super(context);
        mLanguage = language;
    }

    public RemoteMenuDbHandler(Context context) {
        super(context);
    }

    static final String COLUM_MENU_ID = "menuId";

    static final String COLUM_MENU_NAME = "menuName";

    static final String COLUM_MENU_STUS = "menuStus";

    static final String COLUM_MENU_DESC = "menuDesc";

    static final String COLUM_IMG_NAME = "imgName";

    static final String COLUM_IMG_SIZE = "imgSize";

    static final String COLUM_AREA_NUM = "areaNum";

    static final String COLUM_URL_TYPE = "urlType";

    static final String COLUM_MENU_URL = "menuUrl";

    static final String COLUM_MENU_URL_SIGN = "sign";

    static final String COLUM_LOGIN_FLAG = "loginFlag";

    static final String COLUM_MENU_PARENT = "menuParent";

    static final String COLUM_VER_STUS = "verStus";

    static final String COLUM_TITLE_FLAG = "titleFlag";

    static final String COLUM_MENU_SORT = "menuSort";

    static final String COLUM_MENUMARK1 = "menuMark1";

    static final String COLUM_MENUMARK2 = "menuMark2";

    static final String COLUM_MENUMARK3 = "menuMark3";

    static final String COLUM_URL_PARAM = "urlParam";

    static final String COLUM_IS_CHECK = "IS_CHECKED";

    static final String COLUM_MENU_UI_TEMPLATE = "clientTpl";

    static final String COLUM_MODEL_ANDROID = "modelAndroid";

    static final String COLUM_EXTEND = "extend";

    static final String COLUM_FUNC_ID = "funcId";

    static final String COLUM_BUSI_FLAG = "busiFlag";

    private static final String TAG = "RemoteMenuDbHandler";

    private static final String TABLE_NAME = "table_remote_menu";

    private static final String _ID = "_id";

    /**
     * Columns fetched by every full read. cursorToItem looks each column up by name, so the order
     * here does not have to follow the table's column order.
     */
    private static final String[] ALL_PROJECTION = {_ID, COLUM_MENU_ID, COLUM_MENU_NAME,
        COLUM_MENU_STUS, COLUM_MENU_DESC, COLUM_IMG_NAME, COLUM_IMG_SIZE, COLUM_AREA_NUM,
        COLUM_URL_TYPE, COLUM_MENU_URL, COLUM_MENU_URL, COLUM_MENU_URL_SIGN, COLUM_LOGIN_FLAG,
        COLUM_MENU_PARENT, COLUM_VER_STUS, COLUM_TITLE_FLAG, COLUM_MENU_SORT, COLUM_MENUMARK1,
        COLUM_MENUMARK2, COLUM_MENUMARK3, COLUM_URL_PARAM, COLUM_IS_CHECK,
        COLUM_MENU_UI_TEMPLATE, COLUM_EXTEND};

    /**
     * Booleans such as menuStus and titleFlag are stored as INTEGER 0 or 1. menuParent is the last
     * column. getTableInfo also passes this statement to the base class's upgrade.
     */
    private static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " (" + _ID
        + " INTEGER PRIMARY KEY AUTOINCREMENT," + COLUM_MENU_ID + " TEXT," + COLUM_MENU_NAME
        + " TEXT," + COLUM_MENU_STUS + " INTEGER," + COLUM_MENU_DESC + " TEXT," + COLUM_IMG_NAME
        + " TEXT," + COLUM_IMG_SIZE + " INTEGER," + COLUM_AREA_NUM + " TEXT," + COLUM_URL_TYPE
        + " INTEGER," + COLUM_MENU_URL + " TEXT," + COLUM_MENU_URL_SIGN + " TEXT,"
        + COLUM_LOGIN_FLAG + " INTEGER," + COLUM_VER_STUS + " TEXT," + COLUM_TITLE_FLAG
        + " INTEGER," + COLUM_MENU_SORT + " INTEGER," + COLUM_MENUMARK1 + " TEXT," + COLUM_MENUMARK2
        + " TEXT," + COLUM_MENUMARK3 + " TEXT," + COLUM_URL_PARAM + " TEXT," + COLUM_IS_CHECK
        + " INTEGER," + COLUM_MENU_UI_TEMPLATE + " TEXT," + COLUM_EXTEND + " TEXT, " + COLUM_MENU_PARENT + " TEXT" + ");";

    /**
     * Describes the table to the base DBHandler. The upgrade hook ignores both version numbers and
     * always hands CREATE_SQL to the base class's upgrade.
     */
    @Override
    public TableInfo getTableInfo() {
        ArrayList<String> sqlList = new ArrayList<String>();
        sqlList.add(CREATE_SQL);
        TableInfo info = new TableInfo(TABLE_NAME, sqlList) {
            @Override
            public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                RemoteMenuDbHandler.super.upgrade(db, CREATE_SQL);
            }
        };
        return info;
    }

    /**
     * Returns the active children of one parent menu. If the query fails, the error is logged and
     * the list comes back empty, never null.
     */
    public List<RemoteMenu> query(String menuParent) {
        List<RemoteMenu> list = new ArrayList<RemoteMenu>();
        Cursor cursor = null;
        try {
            // Only rows under this parent with status 1 are selected. CursorToMenuList then checks
            // getMenuStus again as it converts each row.
            String selecion = COLUM_MENU_PARENT + "=? and " + COLUM_MENU_STUS + "=? ";
            String[] selectionArgs = new String[]{
                menuParent, "" + 1
            };
            DBInstance instance = DBInstance.getInstance(null);
            cursor = instance.getDB().query(TABLE_NAME, ALL_PROJECTION, selecion, selectionArgs,
                null, null, null);
            list = CursorToMenuList(cursor);
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Returns all active menus. It returns null when the database cannot be opened and an empty
     * list when no row is active. Query errors are logged, reported to BehavioralStatistics, and
     * the rows read so far are returned.
     */
    @Override
    public ArrayList<RemoteMenu> query() {
        SQLiteDatabase db;
        try {
            db = DBInstance.getInstance(mContext).getDB();
        } catch (Exception e1) {
            CMBCLog.e(TAG, e1.getMessage(), e1);
            return null;
        }
        if (db == null) {
            return null;
        }
        ArrayList<RemoteMenu> list = new ArrayList<RemoteMenu>();
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_NAME, ALL_PROJECTION, null, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    RemoteMenu bean = cursorToItem(cursor);
                    if (bean != null){
                        // Inactive rows are filtered here in Java, because the query has no WHERE
                        // clause.
                        if (bean.getMenuStus()) {
                            list.add(bean);
                        }
                    }
                }
            }
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
            BehavioralStatistics.onError(mContext, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Returns active menus keyed by menuId. It returns null when the database is unavailable.
     */
    public HashMap<String, RemoteMenu> getMenuHashMap() {
        SQLiteDatabase db;
        try {
            // Only IOException is caught while opening the database. Any other exception from
            // getInstance propagates to the caller.
            db = DBInstance.getInstance(mContext).getDB();
        } catch (IOException e1) {
            CMBCLog.e(TAG, e1.getMessage(), e1);
            return null;
        }
        if (db == null) {
            return null;
        }
        HashMap<String, RemoteMenu> list = new HashMap<String, RemoteMenu>();
        Cursor cursor = null;
        try {

            DBInstance instance = DBInstance.getInstance(mContext);
            cursor = instance.getDB().query(TABLE_NAME, ALL_PROJECTION,
                null, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    RemoteMenu bean = cursorToItem(cursor);
                    if (bean != null && bean.getMenuStus()) {
                        // If two active rows share a menuId, the one read later replaces the
                        // earlier one in the map.
                        list.put(bean.getMenuId(), bean);
                    }
                }
            }
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Converts every remaining cursor row and keeps only those whose menuStus is true. A null
     * cursor gives an empty list.
     */
    private List<RemoteMenu> CursorToMenuList(Cursor cursor) {
        List<RemoteMenu> list;
        list = new ArrayList<RemoteMenu>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                RemoteMenu bean = cursorToItem(cursor);
                if (bean != null) {
                    if (bean.getMenuStus()) {
                        list.add(bean);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Removes every row, active or not. Failures are only logged.
     */
    @Override
    public void deleteAll() {
        DBInstance instance;
        try {
            instance = DBInstance.getInstance(mContext);
            instance.getDB().delete(TABLE_NAME, null, null);
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Reports whether the table holds any row at all. Inactive rows count too, since count(*) has
     * no filter. Errors give false.
     */
    public boolean hasData() {
        String[] projection = {"count(*)"};
        Cursor cursor = null;
        try {
            DBInstance instance = DBInstance.getInstance(mContext);
            cursor = instance.getDB().query(TABLE_NAME, projection, null, null, null, null, null);
            // The single count(*) row is read. For example, a table with 3 rows gives 3, and the
            // method returns true.
            if (cursor != null && cursor.moveToNext() && cursor.getInt(0) > 0) {
                return true;
            }
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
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
     * Maps a RemoteMenu to column values for insert and update. _id is left out so SQLite assigns
     * it. IS_CHECKED is never written, so an update leaves that column unchanged.
     */
    @Override
    protected ContentValues genContentValues(RemoteMenu item) {
        ContentValues cv = new ContentValues();
        cv.put(COLUM_MENU_ID, item.getMenuId());
        cv.put(COLUM_MENU_NAME, item.getNameJson());
        // A true status becomes 1 and a false one becomes 0. The query methods rely on this,
        // because they test menuStus=1 or getInt > 0.
        cv.put(COLUM_MENU_STUS, item.getMenuStus() ? 1 : 0);
        cv.put(COLUM_MENU_DESC, item.getDescJson());
        cv.put(COLUM_IMG_NAME, item.getImgName());
        cv.put(COLUM_IMG_SIZE, item.getImgSize());
        cv.put(COLUM_AREA_NUM, item.getAreaNum());
        cv.put(COLUM_URL_TYPE, item.getUrlType());
        cv.put(COLUM_MENU_URL, item.getMenuUrl());
        cv.put(COLUM_MENU_URL_SIGN, item.getMenuUrlSign());
        cv.put(COLUM_LOGIN_FLAG, item.getLoginFlag());
        cv.put(COLUM_MENU_PARENT, item.getMenuParent());
        cv.put(COLUM_VER_STUS, item.getVerStus());
        cv.put(COLUM_TITLE_FLAG, item.getTitleFlag() ? 1 : 0);
        cv.put(COLUM_MENU_SORT, item.getMenuSort());
        cv.put(COLUM_MENUMARK1, item.getMenuMark1());
        cv.put(COLUM_MENUMARK2, item.getMenuMark2());
        cv.put(COLUM_MENUMARK3, item.getMenuMark3());
        cv.put(COLUM_URL_PARAM, item.getUrlParam());
        cv.put(COLUM_MENU_UI_TEMPLATE, item.getUiTemplate());
        cv.put(COLUM_EXTEND, item.getExtend());
        return cv;
    }

    /**
     * Builds a RemoteMenu from the cursor's current row. Columns are found by name, so the cursor
     * must contain them; a projection like ALL_PROJECTION does. A null cursor gives null.
     */
    @Override
    protected RemoteMenu cursorToItem(Cursor cursor) {
        if (cursor != null) {
            RemoteMenu bean = new RemoteMenu();
            bean.setMenuId(cursor.getString(cursor.getColumnIndex(COLUM_MENU_ID)));
            // The stored value is the name JSON that genContentValues wrote through getNameJson.
            // The language is passed so the setter can use it.
            bean.setMenuName(cursor.getString(cursor.getColumnIndex(COLUM_MENU_NAME)), mLanguage);
            bean.setMenuStus(cursor.getInt(cursor.getColumnIndex(COLUM_MENU_STUS)) > 0);
            bean.setMenuDesc(cursor.getString(cursor.getColumnIndex(COLUM_MENU_DESC)), mLanguage);
            bean.setImgName(cursor.getString(cursor.getColumnIndex(COLUM_IMG_NAME)));
            bean.setImgSize(cursor.getLong(cursor.getColumnIndex(COLUM_IMG_SIZE)));
            bean.setAreaNum(cursor.getString(cursor.getColumnIndex(COLUM_AREA_NUM)));
            bean.setUrlType(cursor.getInt(cursor.getColumnIndex(COLUM_URL_TYPE)));
            bean.setMenuUrl(cursor.getString(cursor.getColumnIndex(COLUM_MENU_URL)));
            bean.setMenuUrlSign(cursor.getString(cursor.getColumnIndex(COLUM_MENU_URL_SIGN)));
            bean.setLoginFlag(cursor.getString(cursor.getColumnIndex(COLUM_LOGIN_FLAG)));
            bean.setMenuParent(cursor.getString(cursor.getColumnIndex(COLUM_MENU_PARENT)));
            bean.setVerStus(cursor.getString(cursor.getColumnIndex(COLUM_VER_STUS)));
            // titleFlag is read as a short, and any value above 0 counts as true, matching the 1/0
            // written in genContentValues.
            bean.setTitleFlag(cursor.getShort(cursor.getColumnIndex(COLUM_TITLE_FLAG)) > 0);
            bean.setMenuSort(cursor.getInt(cursor.getColumnIndex(COLUM_MENU_SORT)));
            bean.setMenuMark1(cursor.getString(cursor.getColumnIndex(COLUM_MENUMARK1)));
            bean.setMenuMark2(cursor.getString(cursor.getColumnIndex(COLUM_MENUMARK2)));
            bean.setMenuMark3(cursor.getString(cursor.getColumnIndex(COLUM_MENUMARK3)));
            bean.setUrlParam(cursor.getString(cursor.getColumnIndex(COLUM_URL_PARAM)));
            bean.setUiTemplate(cursor.getString(cursor.getColumnIndex(COLUM_MENU_UI_TEMPLATE)));
            bean.setExtend(cursor.getString(cursor.getColumnIndex(COLUM_EXTEND)));
            return bean;
        }
        return null;
    }

    /**
     * Works as an upsert keyed on menuId. Null arguments and an empty menuId are ignored. Errors
     * are logged and reported to BehavioralStatistics, and the cursor is always closed.
     */
    @Override
    protected void insert(RemoteMenu item, final SQLiteDatabase db) {
        if (db == null || item == null || TextUtils.isEmpty(item.getMenuId())) {
            return;
        }
        Cursor cursor = null;
        try {
            cursor = db.query(TABLE_NAME, null, COLUM_MENU_ID + "=? ", new String[]{
                item.getMenuId()
            }, null, null, null);
            ContentValues cv = genContentValues(item);
            // If a row with this menuId exists, the first match is overwritten by its _id. For
            // example, menuId "A" stored at _id 7 is updated in place, and no second "A" row is
            // added.
            if (cursor != null && cursor.moveToNext()) {
                long rowId = cursor.getLong(cursor.getColumnIndexOrThrow(_ID));
                db.update(TABLE_NAME, cv, _ID + "=" + rowId, null);
            } else {
                db.insert(TABLE_NAME, null, cv);
            }
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
            BehavioralStatistics.onError(mContext, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Overwrites every row with this menuId and returns the number of rows changed. It returns 0
     * for a null item, an empty menuId, an unavailable database or an error, and it never inserts.
     */
    public int update(RemoteMenu item) {
        if (item == null || TextUtils.isEmpty(item.getMenuId())) {
            return 0;
        }
        try {
            SQLiteDatabase db = DBInstance.getInstance(mContext).getDB();
            if (db != null) {
                ContentValues cv = genContentValues(item);
                return db.update(TABLE_NAME,cv,COLUM_MENU_ID + "=?",new String[]{item.getMenuId()});
            }
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        }
        return 0;
    }

    /**
     * Deletes every row with the menu's id. A null remoteMenu throws inside the try block, so it
     * is only logged.
     */
    public void delete(RemoteMenu remoteMenu) {
        try {
            DBInstance instance = DBInstance.getInstance(mContext);
            instance.getDB().delete(TABLE_NAME, COLUM_MENU_ID + "=? ", new String[]{
                remoteMenu.getMenuId()
            });
        } catch (IOException e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Passes the clause and arguments to SQLite unchanged and returns the number of rows deleted,
     * or 0 on error. A null clause deletes every row.
     */
    public int delete(String whereCaluse, String[] whereArgs) {
        try {
            DBInstance instance = DBInstance.getInstance(mContext);
            return instance.getDB().delete(TABLE_NAME, whereCaluse, whereArgs);
        } catch (IOException e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        }
        return 0;
    }

    /**
     * Returns 0 whether or not any rows were changed.
     */
    public int clearWhiteMenus(){
        //通过把menuMark3置空的方式清除标记
        try{
            ContentValues cv = new ContentValues();
            // A typed null String variable makes the call use put(String, String); a bare null
            // argument would match several put overloads.
            String value = null;
            cv.put(COLUM_MENUMARK3, value);
            DBInstance dbi = DBInstance.getInstance(mContext);
            SQLiteDatabase db = dbi.getDB();
            // Only rows that still have a menuMark3 value are updated.
            db.update(TABLE_NAME,cv,COLUM_MENUMARK3 + " is not null",null);
        }catch (Exception e){
            CMBCLog.e(TAG, e.getMessage(), e);
        }
        return 0;
    }
}
