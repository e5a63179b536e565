package com.landania.firefly.db;

import net.sqlcipher.database.SQLiteDatabase;

import java.util.ArrayList;

/**
 * 一张表的信息：表名、建表语句，以及升级方法
 */
public abstract class TableInfo {
    private String mTableName;
    private ArrayList<String> mCreateSqlList;

    public TableInfo(String tableName, ArrayList<String> createSqlList) {
        mTableName = tableName;
        // A null list is replaced by an empty one, so getCreateSql never returns null. The live
        // list is returned, so caller changes alter it.
        mCreateSqlList = createSqlList != null ? createSqlList : new ArrayList<String>();
    }

    public String getTableName() {
        return mTableName;
    }

    public ArrayList<String> getCreateSql() {
        return mCreateSqlList;
    }

    public abstract void upgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
