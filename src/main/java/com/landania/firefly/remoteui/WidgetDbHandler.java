/*
 * WidgetDbHandler stores WidgetData records in one SQLCipher table, "table_widget", where every
 * column is TEXT, and plugs into DBHandler by supplying its table name, projection and table
 * definition. genContentValues turns a widget into a row and cursorToItem turns a row back into a
 * widget. isChecked is not among the columns, so it is lost on a round trip through the table.
 * insert writes a new row or updates the one whose widgetId matches. query reads all rows, ordered
 * by the widgetSort column.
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

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * 列表数据库存储对象
 *
 */

public class WidgetDbHandler extends DBHandler<WidgetData> {

    private static final String TAG = "WidgetDbHandler";

    private static final String TABLE_NAME = "table_widget";

    private static final String COLUMN_WIDGET_ID = "widgetId";

    private static final String COLUMN_WIDGET_NAME = "widgetName";

    private static final String COLUMN_WIDGET_ICON = "widgetIcon";

    private static final String COLUMN_WIDGET_DESCRIPTION = "widgetDescription";

    private static final String COLUMN_WIDGET_SORT = "widgetSort";

    private static final String COLUMN_WIDGET_VIEW_DATA = "widgetViewData";

    private static final String COLUMN_WIDGET_DEFAULT_SHOW_FLAG = "widgetDefaultShowFlag";

    private static final String COLUMN_WIDGET_GET_DATA_FLAG = "widgetGetDataFlag";

    private static final String COLUMN_WIDGET_EXT = "widgetExt";

    private static final String COLUMN_PRE_LOGIN_ENCRYPT = "preLoginEncrypt";

    private static final String COLUMN_AFT_LOGIN_ENCRYPT = "aftLoginEncrypt";

    /**
     * cursorToItem looks up columns by name, so this array's order matters only for which columns
     * are fetched.
     */
    private static final String[] ALL_PROJECTION = new String[]{COLUMN_WIDGET_ID, COLUMN_WIDGET_NAME, COLUMN_WIDGET_ICON, COLUMN_WIDGET_DESCRIPTION,
            COLUMN_WIDGET_SORT, COLUMN_WIDGET_VIEW_DATA, COLUMN_WIDGET_DEFAULT_SHOW_FLAG, COLUMN_WIDGET_GET_DATA_FLAG, COLUMN_WIDGET_EXT,
            COLUMN_PRE_LOGIN_ENCRYPT, COLUMN_AFT_LOGIN_ENCRYPT};

    /**
     * The table has no primary key or unique constraint, so keeping one row per widgetId depends
     * on insert checking for an existing row first.
     */
    private static final String CREATE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + COLUMN_WIDGET_ID + " TEXT, "
            + COLUMN_WIDGET_NAME + " TEXT, " + COLUMN_WIDGET_ICON + " TEXT, " + COLUMN_WIDGET_DESCRIPTION + " TEXT, " + COLUMN_WIDGET_SORT + " TEXT, "
            + COLUMN_WIDGET_VIEW_DATA + " TEXT, "
            + COLUMN_WIDGET_DEFAULT_SHOW_FLAG + " TEXT, " + COLUMN_WIDGET_GET_DATA_FLAG + " TEXT, " + COLUMN_WIDGET_EXT + " TEXT, "
            + COLUMN_PRE_LOGIN_ENCRYPT + " TEXT, " + COLUMN_AFT_LOGIN_ENCRYPT + " TEXT" + ");";

    public WidgetDbHandler(Context context) {
        super(context);
    }

    @Override
    public TableInfo getTableInfo() {

        ArrayList<String> createSqlList = new ArrayList<String>();
        createSqlList.add(CREATE_SQL);
        // The upgrade override ignores oldVersion and newVersion and always hands CREATE_SQL to
        // DBHandler.upgrade.
        TableInfo tableInfo = new TableInfo(TABLE_NAME, createSqlList) {
            @Override
            public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                WidgetDbHandler.super.upgrade(db, CREATE_SQL);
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
    protected ContentValues genContentValues(WidgetData item) {
        ContentValues contentValues;
        if (item != null) {
            contentValues = new ContentValues();
            contentValues.put(COLUMN_WIDGET_ID, item.widgetId);
            contentValues.put(COLUMN_WIDGET_NAME, item.widgetName);
            contentValues.put(COLUMN_WIDGET_ICON, item.widgetIcon);
            contentValues.put(COLUMN_WIDGET_DESCRIPTION, item.widgetDescription);
            contentValues.put(COLUMN_WIDGET_SORT, item.widgetSort);
            contentValues.put(COLUMN_WIDGET_VIEW_DATA, item.widgetViewData);
            contentValues.put(COLUMN_WIDGET_DEFAULT_SHOW_FLAG, item.widgetDefaultShowFlag);
            contentValues.put(COLUMN_WIDGET_GET_DATA_FLAG, item.widgetGetDataFlag);
            contentValues.put(COLUMN_WIDGET_EXT, item.widgetExt);
            contentValues.put(COLUMN_PRE_LOGIN_ENCRYPT, item.preLoginEncrypt);
            contentValues.put(COLUMN_AFT_LOGIN_ENCRYPT, item.aftLoginEncrypt);
            return contentValues;
        } else {
            return null;
        }
    }

    @Override
    protected WidgetData cursorToItem(Cursor c) {
        WidgetData widget;
        if (c != null) {
            widget = new WidgetData();
            widget.widgetId = c.getString(c.getColumnIndex(COLUMN_WIDGET_ID));
            widget.widgetName = c.getString(c.getColumnIndex(COLUMN_WIDGET_NAME));
            widget.widgetIcon = c.getString(c.getColumnIndex(COLUMN_WIDGET_ICON));
            widget.widgetDescription = c.getString(c.getColumnIndex(COLUMN_WIDGET_DESCRIPTION));
            widget.widgetSort = c.getString(c.getColumnIndex(COLUMN_WIDGET_SORT));
            widget.widgetViewData = c.getString(c.getColumnIndex(COLUMN_WIDGET_VIEW_DATA));
            widget.widgetDefaultShowFlag = c.getString(c.getColumnIndex(COLUMN_WIDGET_DEFAULT_SHOW_FLAG));
            widget.widgetGetDataFlag = c.getString(c.getColumnIndex(COLUMN_WIDGET_GET_DATA_FLAG));
            widget.widgetExt = c.getString(c.getColumnIndex(COLUMN_WIDGET_EXT));
            widget.preLoginEncrypt = c.getString(c.getColumnIndex(COLUMN_PRE_LOGIN_ENCRYPT));
            widget.aftLoginEncrypt = c.getString(c.getColumnIndex(COLUMN_AFT_LOGIN_ENCRYPT));
            return widget;
        } else {
            return null;
        }
    }

    @Override
    protected void insert(WidgetData item, SQLiteDatabase db) {
        // Items with a null or empty widgetId are silently skipped, so they can never be stored.
        if (db != null && item != null && !TextUtils.isEmpty(item.widgetId)) {
            Cursor c = null;
            try {
                // Checks whether any row already has this id: if so, the update rewrites every
                // matching row; otherwise a new row is inserted.
                c = db.query(TABLE_NAME, null, COLUMN_WIDGET_ID + "=? ", new String[]{item.widgetId}, null, null, null);
                ContentValues cv = genContentValues(item);
                if (c != null && c.moveToNext()) {

                    db.update(TABLE_NAME, cv, COLUMN_WIDGET_ID + "=?", new String[]{item.widgetId});
                } else {
                    db.insert(TABLE_NAME, null, cv);
                }
            } catch (Exception e) {
                CMBCLog.e(TAG, e.getMessage(), e);
                BehavioralStatistics.onError(mContext, e.getMessage());
            } finally {
                // The cursor is closed in finally so it is released even when update or insert
                // throws.
                if (c != null) {
                    c.close();
                }
            }

        }
    }

    @Override
    public ArrayList<WidgetData> query() {
        WidgetData widget;
        SQLiteDatabase db;
        try {
            db = DBInstance.getInstance(mContext).getDB();
        } catch (IOException e1) {
            CMBCLog.e(TAG, e1.getMessage(), e1);
            return null;
        }
        Cursor c = null;
        if (db == null) {
            return null;
        }
        ArrayList<WidgetData> widgets = new ArrayList<WidgetData>();
        try {
            // widgetSort is a TEXT column, so SQL orders it as strings: "10" comes before "2".
            // Sort with WidgetData.WidgetComparator for numeric order.
            c = DBInstance.getInstance(mContext).getDB().query(TABLE_NAME, ALL_PROJECTION, null, null, null, null, COLUMN_WIDGET_SORT);
            if (c != null) {
                while (c.moveToNext()) {
                    widget = cursorToItem(c);
                    if (widget != null) {
                        widgets.add(widget);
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

        return widgets;
    }
}
