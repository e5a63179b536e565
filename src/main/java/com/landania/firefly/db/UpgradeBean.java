package com.landania.firefly.db;

/**
 * 数据库升级时要新增的列
 */
public class UpgradeBean {
    private String name;
    private String type;

    /**
     * The column name and type are stored as given, with no checks.
     */
    public UpgradeBean(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
