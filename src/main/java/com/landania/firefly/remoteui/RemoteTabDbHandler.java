/*
 * Stores remote tab definitions in a single SQLCipher table and rebuilds RemoteTab objects from
 * it. Writes go through insert(item, db), which upserts by the tab's id. genContentValues flattens
 * names, menu lists, the menu group map and sections into text columns. Reads run through
 * cursorToItem, which reverses that encoding and resolves the display name for the language given
 * to the constructor; query, getHashMap and CursorToList keep only tabs whose status is set. Each
 * operation fetches the database from DBInstance itself, and failures are logged, mostly also
 * reported to BehavioralStatistics, rather than thrown.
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
import java.util.List;
import java.util.Map;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteTabDbHandler extends DBHandler<RemoteTab> {

    private static final String TAG = "RemoteTabDbHandler";

    private static final String TABLE_NAME = "table_remote_tab";
    private static final String _ID = "_id";

    /**
     * Column names are package-visible so other classes in this package can refer to them. Status
     * is stored as 1 or 0 and sort as an integer; every other column is text.
     */
    static final String COLUM_TAB_ID = "id";
    static final String COLUM_NAME = "name";
    static final String COLUM_TAB_LAYOUT = "layout";
    static final String COLUM_TAB_SORT = "sort";
    static final String COLUM_TAB_STATUS = "stus";
    static final String COLUM_IMAGE_NORMAL = "img1";
    static final String COLUM_IMAGE_SELECT = "img2";
    static final String COLUM_MENUS = "menus";
    static final String COLUM_BANNERS = "banners";
    static final String COLUM_MENU_MAP = "menuMap";
    static final String COLUM_BADGE = "badge";
    static final String COLUM_SECTIONS = "sections";

    /**
     * _id is an autoincrement key used only to target updates. The tab's own id lives in a
     * separate text column with no uniqueness constraint, so one row per id is kept only by the
     * upsert in insert(item, db).
     */
    private static final String CREATE_SQL = "CREATE TABLE "
            + TABLE_NAME
            + " ("
            + _ID
            + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + COLUM_TAB_ID + " TEXT, "
            + COLUM_NAME + " TEXT, "
            + COLUM_TAB_LAYOUT + " TEXT, "
            + COLUM_TAB_SORT + " INTEGER, "
            + COLUM_TAB_STATUS + " INTEGER, "
            + COLUM_IMAGE_NORMAL + " TEXT, "
            + COLUM_IMAGE_SELECT + " TEXT, "
            + COLUM_MENUS + " TEXT, "
            + COLUM_BANNERS + " TEXT, "
            + COLUM_MENU_MAP + " TEXT, "
            + COLUM_BADGE + " TEXT, "
            + COLUM_SECTIONS + " TEXT"
            + ");";

    private static final String[] ALL_PROJECTION_VERSION_7 = new String[] {
            _ID,
            COLUM_TAB_ID,
            COLUM_NAME,
            COLUM_TAB_LAYOUT,
            COLUM_TAB_SORT,
            COLUM_TAB_STATUS,
            COLUM_IMAGE_NORMAL,
            COLUM_IMAGE_SELECT,
            COLUM_MENUS,
            COLUM_BANNERS,
            COLUM_MENU_MAP,
            COLUM_BADGE
    };


    private static final String[] ALL_PROJECTION = new String[] {
            _ID,
            COLUM_TAB_ID,
            COLUM_NAME,
            COLUM_TAB_LAYOUT,
            COLUM_TAB_SORT,
            COLUM_TAB_STATUS,
            COLUM_IMAGE_NORMAL,
            COLUM_IMAGE_SELECT,
            COLUM_MENUS,
            COLUM_BANNERS,
            COLUM_MENU_MAP,
            COLUM_BADGE,
            COLUM_SECTIONS
    };

    /**
     * Language code that cursorToItem uses to choose the display name. The one-argument
     * constructor leaves it null, and then getLanguageVariable falls back to the single stored
     * name or the zh_CN entry.
     */
    private String mLanguage;

    public RemoteTabDbHandler(Context context) {
        super(context);
    }

    public RemoteTabDbHandler(Context context, String language) {
        super(context);
        mLanguage = language;
    }

    @Override
    public TableInfo getTableInfo() {
        ArrayList<String> createSqlList = new ArrayList<String>();
        createSqlList.add(CREATE_SQL);
        // The anonymous TableInfo hands every version change to the base class upgrade with the
        // current create statement, without looking at oldVersion or newVersion.
        TableInfo tableInfo = new TableInfo(TABLE_NAME, createSqlList) {
            @Override
            public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                RemoteTabDbHandler.super.upgrade(db, CREATE_SQL);
            }
        };
        return tableInfo;
    }

    /**
     * Upserts a batch inside one transaction so the rows become visible together. A null list or
     * an unavailable database does nothing.
     */
    public void insert(ArrayList<RemoteTab> items) {
        if (items == null) {
            return;
        }
        try {
            SQLiteDatabase db = DBInstance.getInstance(mContext).getDB();
            if (db == null) {
                return;
            }
            db.beginTransaction();
            try {
                // insert(item, db) catches its own exceptions, so a failing row is logged and
                // skipped rather than stopping the loop, and the transaction is still marked
                // successful.
                for (RemoteTab remoteTab : items) {
                    insert(remoteTab, db);
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                CMBCLog.e(TAG, e.getMessage(), e);
                BehavioralStatistics.onError(mContext, e.getMessage());
            } finally {
                // endTransaction commits only if setTransactionSuccessful was reached; otherwise
                // the whole batch is rolled back.
                db.endTransaction();
            }
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Single-row upsert outside any transaction. A null database from DBInstance is handled by the
     * early return in insert(item, db).
     */
    @Override
    public void insert(RemoteTab item) {
        try {
            SQLiteDatabase db = DBInstance.getInstance(mContext).getDB();
            this.insert(item, db);
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
            BehavioralStatistics.onError(mContext, e.getMessage());
        }
    }

    /**
     * Upserts by tab id. It looks for a row with the same id and, if one is found, overwrites the
     * first match by its _id; otherwise it inserts a new row. For example, saving a tab with id
     * home when row _id 5 already holds that id rewrites row 5 instead of adding a second row.
     * Items with a null or empty id are ignored.
     */
    @Override
    protected void insert(RemoteTab item, SQLiteDatabase db) {
        if (db == null || item == null || TextUtils.isEmpty(item.id)) {
            return;
        }
        Cursor c = null;
        try {
            c = db.query(
                    TABLE_NAME,
                    null,
                    COLUM_TAB_ID + "=? ",
                    new String[]{item.id},
                    null,
                    null,
                    null);
            ContentValues cv = genContentValues(item);
            if (c != null && c.moveToNext()) {
                // The where clause is built from the numeric _id read from the cursor, so no
                // argument array is passed.
                db.update(TABLE_NAME,
                        cv,
                        _ID + "=" + c.getLong(c.getColumnIndexOrThrow(_ID)),
                        null);
            } else {
                db.insert(TABLE_NAME, null, cv);
            }
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
            BehavioralStatistics.onError(mContext, e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Returns enabled tabs ordered by the sort column, ascending as SQL does by default. It
     * returns null when the database cannot be obtained, but an empty list when the query itself
     * fails, so callers must handle both.
     */
    @Override
    public ArrayList<RemoteTab> query() {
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
        ArrayList<RemoteTab> tabList = new ArrayList<RemoteTab>();
        Cursor c = null;
        try {
            c = DBInstance.getInstance(mContext).getDB().query(TABLE_NAME,
                    ALL_PROJECTION,
                    null,
                    null,
                    null,
                    null,
                    COLUM_TAB_SORT);
            if (c != null) {
                while (c.moveToNext()) {
                    RemoteTab tab = cursorToItem(c);
                    // Disabled tabs (status 0) are dropped here, as they are in getHashMap and
                    // CursorToList.
                    if (tab != null && tab.status) {
                        tabList.add(tab);
                    }
                }
            }
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
            BehavioralStatistics.onError(mContext, e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return tabList;
    }
    
    /**
     * Builds a lookup of enabled tabs keyed by tab id, in no particular order. If two rows shared
     * an id, the row read later would replace the earlier one. The null-versus-empty results
     * follow the same rules as query.
     */
    public HashMap<String,RemoteTab> getHashMap() {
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
        HashMap<String,RemoteTab> menuList = new HashMap<String,RemoteTab>();
        Cursor c = null;
        try {
            c = DBInstance.getInstance(mContext).getDB().query(TABLE_NAME,
                    ALL_PROJECTION,
                    null,
                    null,
                    null,
                    null,
                    null);
            if (c != null) {
                while (c.moveToNext()) {
                    RemoteTab menu = cursorToItem(c);
                    if (menu != null && menu.status) {
                        menuList.put(menu.id,menu);
                    }
                }
            }
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
            BehavioralStatistics.onError(mContext, e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return menuList;
    }
    
    /**
     * Converts a cursor supplied by the caller, with the same status filter as query. It neither
     * closes the cursor nor orders the rows, so both are left to the caller.
     */
    @Override
    protected ArrayList<RemoteTab> CursorToList(Cursor c) {
        ArrayList<RemoteTab> list = new ArrayList<RemoteTab>();
        if (c != null) {
            while (c.moveToNext()) {
                RemoteTab bean = cursorToItem(c);
                if (bean != null && bean.status) {
                    list.add(bean);
                }
            }
        }
        return list;
    }

    /**
     * Removes every row, enabled or not. Errors are logged and swallowed.
     */
    @Override
    public void deleteAll() {
        try {
            DBInstance.getInstance(mContext).getDB().delete(TABLE_NAME, null, null);
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
            BehavioralStatistics.onError(mContext, e.getMessage());
        }
    }

    /**
     * Counts all rows regardless of status, so this can be true even when query returns an empty
     * list. Any error gives false.
     */
    public boolean hasData() {
        boolean bHasData = false;
        Cursor c = null;
        String[] target = new String[1];
        target[0] = "count(*)";
        try {
            c = DBInstance.getInstance(mContext).getDB().query(TABLE_NAME, target, null,
                    null, null, null, null);
            // count(*) always yields one row, so the count itself decides
            if (c != null && c.moveToNext() && c.getInt(0) > 0) {
                bHasData = true;
            }
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
            BehavioralStatistics.onError(mContext, e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return bHasData;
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
     * Flattens a tab into column values. cursorToItem is the inverse, and both must change
     * together when a column is added.
     */
    @Override
    protected ContentValues genContentValues(RemoteTab item) {
        ContentValues cv = new ContentValues();
        cv.put(COLUM_TAB_ID, item.id);
        // When the tab has a non-empty nameMap, the name is stored as a JSON object keyed by
        // language; otherwise the plain name string is stored.
        cv.put(COLUM_NAME, RemoteUi.languageMapToJson(item.nameMap, item.name));
        cv.put(COLUM_TAB_LAYOUT, item.layout);
        cv.put(COLUM_TAB_SORT, item.sort);
        // Status is written as 1 or 0, and cursorToItem treats any value above 0 as enabled.
        cv.put(COLUM_TAB_STATUS, item.status ? 1 : 0);
        cv.put(COLUM_IMAGE_NORMAL, item.tabImageNormal);
        cv.put(COLUM_IMAGE_SELECT, item.tabImageSelected);
        cv.put(COLUM_MENUS, encodeList(item.menus));
        cv.put(COLUM_MENU_MAP, encodeMenuMap(item.menuGroupMap));
        cv.put(COLUM_BANNERS, encodeList(item.banners));
        cv.put(COLUM_BADGE, item.badge);
        // A null sections list stores null. cursorToItem skips that, leaving sections at the
        // RemoteTab default.
        cv.put(COLUM_SECTIONS, encodeSections(item.sections));
        return cv;
    }

    /**
     * Returns null only for a null cursor. Values are read by column name, so the cursor must
     * carry the columns in ALL_PROJECTION.
     */
    @Override
    protected RemoteTab cursorToItem(Cursor c) {
        if (c != null) {
            RemoteTab item = new RemoteTab();
            item.id = c.getString(c.getColumnIndex(COLUM_TAB_ID));
            // setLanguageVariable always returns an item, but its fields stay null when the stored
            // name is null or empty, so name and nameMap then end up null.
            RemoteUi.LanguageItem languageItem = item.setLanguageVariable(c.getString(c.getColumnIndex(COLUM_NAME)), mLanguage);
            if (languageItem != null) {
                item.name = languageItem.name;
                item.nameMap = languageItem.nameMap;
            }
            item.layout = c.getString(c.getColumnIndex(COLUM_TAB_LAYOUT));
            item.sort = c.getInt(c.getColumnIndex(COLUM_TAB_SORT));
            item.status = c.getInt(c.getColumnIndex(COLUM_TAB_STATUS)) > 0 ? true : false;
            item.tabImageNormal = c.getString(c.getColumnIndex(COLUM_IMAGE_NORMAL));
            item.tabImageSelected = c.getString(c.getColumnIndex(COLUM_IMAGE_SELECT));
            item.menus = decodeList(c.getString(c.getColumnIndex(COLUM_MENUS)));
            item.menuGroupMap = decodeMenuMap(c.getString(c.getColumnIndex(COLUM_MENU_MAP)));
            item.banners = decodeList(c.getString(c.getColumnIndex(COLUM_BANNERS)));
            item.badge = c.getString(c.getColumnIndex(COLUM_BADGE));
            String sectionJson = c.getString(c.getColumnIndex(COLUM_SECTIONS));
            // Malformed sections JSON is logged and ignored. The tab is still returned, only
            // without sections from this row.
            if (!TextUtils.isEmpty(sectionJson)) {
                try {
                    JSONArray array = new JSONArray(sectionJson);
                    item.sections = RemoteTab.parseSections(array);
                } catch (JSONException e) {
                    CMBCLog.e(TAG, e.getMessage(), e);
                }
            }
            return item;
        }
        return null;
    }

    /**
     * Encodes group name to menu ids as a JSON object; for example, {g1=[m1, m2]} becomes
     * {"g1":["m1","m2"]}. Entries with an empty key are dropped and a null list becomes an empty
     * array. A null map returns null, so the column stays null.
     */
    private String encodeMenuMap(HashMap<String, List<String>> menuGroupMap) {
        if (menuGroupMap == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        Iterator<Map.Entry<String, List<String>>> iter = menuGroupMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, List<String>> entry = iter.next();
            if (!TextUtils.isEmpty(entry.getKey())) {
                List<String> temp = entry.getValue();
                JSONArray array = new JSONArray();
                if (temp != null) {
                    for (String menuId : temp) {
                        array.put(menuId);
                    }
                }
                try {
                    json.put(entry.getKey(), array);
                } catch (JSONException e) {
                    CMBCLog.e(TAG, e.getMessage(), e);
                }
            }
        }
        return json.toString();
    }

    /**
     * Inverse of encodeMenuMap. It returns null for empty or unparseable input, drops empty keys
     * and empty menu ids, and gives an empty list to a key whose value is not an array.
     */
    private HashMap<String, List<String>> decodeMenuMap(String jsonStr) {
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                JSONObject json = new JSONObject(jsonStr);
                HashMap<String, List<String>> result = new HashMap<String, List<String>>();
                Iterator<String> iter = json.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    if (!TextUtils.isEmpty(key)) {
                        List<String> list = new ArrayList<String>();
                        JSONArray array = json.optJSONArray(key);
                        if (array != null) {
                            for (int i = 0; i < array.length(); i++) {
                                String menuId = array.optString(i);
                                if (!TextUtils.isEmpty(menuId)) {
                                    list.add(menuId);
                                }
                            }
                        }
                        result.put(key, list);
                    }
                }
                return result;
            } catch (JSONException e) {
                CMBCLog.e(TAG, e.getMessage(), e);
            }
        }
        return null;
    }

    /**
     * Serializes each section through its own genJSONObject into a JSON array. An empty list gives
     * "[]", which cursorToItem parses back, while null leaves the column empty.
     */
    private String encodeSections(List<RemoteSection> sections) {
        if (sections != null) {
            JSONArray array = new JSONArray();
            for (RemoteSection section : sections) {
                array.put(section.genJSONObject());
            }
            return array.toString();
        }
        return null;
    }
}
