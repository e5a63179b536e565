/*
 * Opens the app's SQLCipher database and creates or upgrades its tables. On construction it
 * instantiates, by reflection, each handler class named in AppConfigManager.sDBList and collects
 * its TableInfo in a static list. onCreate then runs each table's create statements, and onUpgrade
 * passes the version change to each TableInfo.
 */
package com.landania.firefly.db;

import android.content.Context;
import android.util.Log;

import com.landania.firefly.AppConfigManager;
import com.landania.firefly.utils.CMBCLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
    private final static String TAG = "DBHelper";
    private Context mContext;
    /**
     * Static and appended to by every DBHelper constructor, so entries accumulate across instances
     * built in the same process.
     */
    public static ArrayList<TableInfo> sTableInfos = new ArrayList<TableInfo>();

    public DBHelper(Context context) {
        // The version given to the open helper is sDBVersion plus 2; a stored version below this
        // triggers onUpgrade.
        super(context, AppConfigManager.sDBName, null, AppConfigManager.sDBVersion + 2);
        mContext = context;
        init();
    }

    private void init() {
        List<String> dbList = AppConfigManager.sDBList;
        for (String temp : dbList) {
            addTableInfos(temp);
        }
    }

    private void addTableInfos(String className) {
        try {
            Class<?> clz = Class.forName(className);
            // Each listed class needs a declared getTableInfo and a public constructor taking a
            // Context; any reflection failure is logged and that table is left out.
            Method method = clz.getDeclaredMethod("getTableInfo");
            Constructor<?> constructor = clz.getConstructor(Context.class);
            Object object = constructor.newInstance(mContext);
            TableInfo tableInfo = (TableInfo) method.invoke(object);
            sTableInfos.add(tableInfo);
        } catch (ClassNotFoundException e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        } catch (NoSuchMethodException e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        } catch (IllegalAccessException e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        } catch (IllegalArgumentException e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        } catch (InvocationTargetException e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        } catch (InstantiationException e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        CMBCLog.d(TAG, "onCreate ");
        try {
            // One SQLException stops all remaining create statements, including those of later
            // tables, because the try wraps both loops.
            for (TableInfo tableInfo : sTableInfos) {
                for (String create_sql : tableInfo.getCreateSql()) {
                    db.execSQL(create_sql);
                }
            }
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        CMBCLog.d(TAG, "onUpgrade");
        for (TableInfo tableInfo : sTableInfos) {
            tableInfo.upgrade(db, oldVersion, newVersion);
        }
    }

}
