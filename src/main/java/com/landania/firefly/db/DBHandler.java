/*
 * Base class for one table's data access over a SQLCipher database: it gets the shared connection
 * from DBInstance, and subclasses supply the table name, columns, row-to-object and object-to-row
 * mapping and the per-row insert. The public insert, query and deleteAll methods log errors
 * instead of throwing, while the batch insert wraps all rows in one transaction and reports the
 * outcome as a boolean. upgrade, called with a create statement, adds the columns listed by
 * getUpgradeInfo, or drops and recreates the table if that fails, and counts itself through
 * DbUpgradeManager toward a version flag kept in GlobalConfig.
 */
package com.landania.firefly.db;

import android.content.ContentValues;
import android.content.Context;

import com.landania.firefly.analysis.BehavioralStatistics;
import com.landania.firefly.config.GlobalConfig;
import com.landania.firefly.utils.CMBCLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteTransactionListener;

public abstract class DBHandler<T> {
    private final static int DB_INIT_VERSION = 1;
    private final static String TAG = "DBHandler";
    /**
     * encodeList places this marker after every element and decodeList splits on it; it holds no
     * regex metacharacters, so split matches it literally.
     */
    private static final String SEPARATOR = "#_#";
    protected Context mContext = null;
    /**
     * 插入标记
     */
    private boolean insertFlag = true;

    @SuppressWarnings("unused")
    private DBHandler() {
    }

    public DBHandler(Context context) {
        if (context != null) {
            // Keeps the application context so a handler does not hold an Activity; a null context
            // leaves mContext null, which makes DBInstance.getInstance throw if no instance exists
            // yet.
            mContext = context.getApplicationContext();
        }
    }

    /**
     * 将原始query返回的cursor解析成列表
     *
     * @param cursor
     * @return
     */
    protected ArrayList<T> CursorToList(Cursor cursor) {
        // Reads from the cursor's current position to the end and skips rows that cursorToItem
        // maps to null; the cursor is not closed here, so the caller must close it.
        ArrayList<T> logDataList = new ArrayList<T>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                T item = cursorToItem(cursor);
                if (item != null) {
                    logDataList.add(item);
                }
            }
        }

        return logDataList;
    }

    /**
     * 将原始query返回的cursor解析成一个item
     *
     * @return
     */
    protected abstract T cursorToItem(Cursor cursor);

    /**
     * 生成ContentValues
     */
    protected abstract ContentValues genContentValues(T info);

    /**
     * @param info
     */
    protected abstract void insert(T info, SQLiteDatabase database);

    /**
     * 插入一条记录
     *
     * @param info
     */
    public void insert(T info) {
        try {
            // Any failure, including getInstance throwing, is logged and reported to
            // BehavioralStatistics, and the caller gets no signal of it.
            DBInstance dbInstance = DBInstance.getInstance(mContext);
            SQLiteDatabase database = dbInstance.getDB();
            insert(info, database);
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
            BehavioralStatistics.onError(mContext, e.getMessage());
        }
    }

    /**
     * 插入多条记录
     *
     * @param list
     */
    public boolean insert(final List<T> list) {
        // A null list yields false; an empty list opens and commits an empty transaction and
        // yields true.
        if (list == null) {
            return false;
        }
        final DBInstance dbInstance;
        try {
            dbInstance = DBInstance.getInstance(mContext);
        } catch (IOException e) {
            CMBCLog.e(TAG, e.getMessage(), e);
            return false;
        }
        SQLiteDatabase database = dbInstance.getDB();
        // insertFlag is an instance field that is reset on each batch call and cleared by the
        // rollback listener or either catch block; its final value is the return value.
        insertFlag = true;
        database.beginTransactionWithListener(new SQLiteTransactionListener() {

            public void onRollback() {
                // 回滚，此处修改该方法返回值
                insertFlag = false;
            }

            public void onCommit() {
            }

            public void onBegin() {
            }
        });
        try {
            for (T info : list) {
                insert(info, database);
            }
            // Reached only if every row inserted without throwing; endTransaction then commits,
            // otherwise it rolls back and onRollback clears the flag.
            database.setTransactionSuccessful();
        } catch (Exception e) {
            insertFlag = false;
            CMBCLog.e(TAG, e.getMessage(), e);
            BehavioralStatistics.onError(mContext, e.getMessage());
        } finally {
            try {
                database.endTransaction();
            } catch (Exception ex) {
                insertFlag = false;
                CMBCLog.e(TAG, ex.getMessage(), ex);
                BehavioralStatistics.onError(mContext, ex.getMessage());
            }
        }
        return insertFlag;
    }

    /**
     * 返回表名
     *
     * @return
     */
    protected abstract String getTabName();

    /**
     * 返回所有字段数组
     *
     * @return
     */
    protected abstract String[] getAllProjection();

    /**
     * 查询所有记录
     *
     * @return
     */
    public List<T> query() {
        List<T> entryList = new ArrayList<T>();
        SQLiteDatabase db = null;
        try {
            db = DBInstance.getInstance(mContext).getDB();
        } catch (Exception ex) {
            CMBCLog.e(TAG, ex.getMessage(), ex);
            // Returns null when the database cannot be obtained, but an empty list when the query
            // itself fails, so callers must handle both.
            return null;
        }

        if (db == null) {
            return null;
        }

        Cursor cursor = null;
        try {
            // Null selection, grouping and ordering read every row of the table in the database's
            // own order, with the columns from getAllProjection.
            cursor = db.query(getTabName(), getAllProjection(), null, null, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    T entry = cursorToItem(cursor);
                    if (entry != null) {
                        entryList.add(entry);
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

        return entryList;
    }

    /**
     * 删除所有记录
     */
    public void deleteAll() {
        try {
            DBInstance dbInstance = DBInstance.getInstance(mContext);
            SQLiteDatabase db = dbInstance.getDB();
            // A null where clause deletes every row but keeps the table; failures are only logged.
            db.delete(getTabName(), null, null);
        } catch (Exception ex) {
            CMBCLog.e(TAG, ex.getMessage(), ex);
        }
    }

    /**
     * 将列表用指定符号拼接成字符串
     *
     * @param list
     * @return
     */
    protected String encodeList(List<String> list) {
        if (list != null) {
            StringBuilder str = new StringBuilder();
            for (String temp : list) {
                str.append(temp);
                str.append(SEPARATOR);
            }
            // For ["a","b"] this gives "a#_#b#_#"; an empty list gives an empty string.
            return str.toString();

        } else {
            return null;
        }
    }

    /**
     * 获取列表参数并用指定符号分割
     *
     * @param str
     * @return
     */
    protected List<String> decodeList(String str) {
        if (str != null) {
            try {
                // split drops trailing empty strings, so "a#_#b#_#" gives ["a","b"]; an empty
                // string gives a single empty element.
                String[] arr = str.split(SEPARATOR);
                // Arrays.asList returns a fixed-size list, so callers cannot add or remove
                // elements.
                return Arrays.asList(arr);
            } catch (NullPointerException ex) {
                CMBCLog.e(TAG, ex.getMessage(), ex);
                return null;
            }

        } else {
            return null;
        }
    }

    /**
     * Runs only while the stored version is below 2: with the default -1, -1 < 2 so the migration
     * runs, and once every table has reported, 2 is stored and later calls skip it.
     */
    protected void upgrade(SQLiteDatabase db, String table_create) {
        // 获取本地配置中此时内部数据库版本
        int version = GlobalConfig.getInstance(mContext).getInt("ff_inner_db_version_key", -1);
        // 如果本地配置还没升级，才进行数据库升级操作
        if (version < DB_INIT_VERSION + 1) {
            try {
                // 进行数据库升级操作，整个升级过程是事务操作的。
                migrateDB(db);
            } catch (Exception ex) {
                // 数据库升级失败，数据库将被重建。
                db.setTransactionSuccessful();
                db.endTransaction();
                // After a failed migration the table is dropped and rebuilt from table_create, so
                // its existing rows are lost.
                this.deleteAndRecreate(db, table_create);
                ex.printStackTrace();
            }
            // 以下代码在全局配置中保存了本地数据库是否升级过。
            DbUpgradeManager.getInstance().notifyUpgrade();
            if (DbUpgradeManager.getInstance().isAllTableUpgraded()) {
                GlobalConfig.getInstance(mContext).putInt("ff_inner_db_version_key", DB_INIT_VERSION + 1);
            }

        }
    }

    // 获取升级内容,如果没有升级,则返回空数组或null
    protected UpgradeBean[] getUpgradeInfo() {
        // Subclasses override this to list the columns to add; the default empty array makes
        // migrateDB return at once.
        return new UpgradeBean[0];
    }

    protected void migrateDB(SQLiteDatabase db) throws Exception {
        UpgradeBean[] upgradeList = getUpgradeInfo();
        if (upgradeList == null || upgradeList.length == 0) {
            // 不需要升级
            return;
        }
        db.beginTransaction();
        // WHERE 0 matches no rows, so the cursor only supplies the table's current column names.
        Cursor cursor = db.rawQuery("SELECT * FROM " + getTabName() + " WHERE 0", null);
        String[] cols = cursor.getColumnNames();
        // 拼接sql语句
        String str = "ALTER TABLE " + getTabName() + " ADD COLUMN ";
        for (UpgradeBean bean : upgradeList) {
            boolean exists = false;
            // 跳过已经存在的列
            for (String col : cols) {
                // Exact string comparison; columns that already exist are skipped, so rerunning
                // the migration adds only the missing ones.
                if (col.equals(bean.getName())) {
                    exists = true;
                    break;
                }
            }
            // 每个不存在的列单独执行一条sql
            if (!exists) {
                // For table t and a bean named extra of type TEXT this runs ALTER TABLE t ADD
                // COLUMN extra TEXT.
                db.execSQL(str + bean.getName() + " " + bean.getType());
            }
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    protected void deleteAndRecreate(SQLiteDatabase db, String table_create) {
        try {
            db.beginTransaction();
            String dropSql = "DROP TABLE IF EXISTS " + getTabName();
            db.execSQL(dropSql);
            // Drop and create share one transaction; if either fails, endTransaction runs without
            // success being set, so both are rolled back.
            db.execSQL(table_create);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 得到该表的信息（包括建表语句）
     *
     * @return
     */
    public abstract TableInfo getTableInfo();
}
