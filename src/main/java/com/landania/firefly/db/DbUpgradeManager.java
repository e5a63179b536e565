/*
 * Counts how many table handlers have run their upgrade check and reports completion when that
 * count equals the number of tables in sDBList minus those set as outer; for example, 5 listed and
 * 2 outer are complete after 3 notifications.
 */
package com.landania.firefly.db;

import com.landania.firefly.AppConfigManager;

public class DbUpgradeManager {
    private static volatile DbUpgradeManager sInstance;

    private int upgradedCount = 0;
    private int outerDbListSize = 0;

    private DbUpgradeManager() {
    }

    public static DbUpgradeManager getInstance() {
        if (sInstance == null) {
            synchronized (DbUpgradeManager.class) {
                if (sInstance == null) {
                    sInstance = new DbUpgradeManager();
                }
            }
        }
        return sInstance;
    }

    public void notifyUpgrade() {
        upgradedCount++;
    }

    public boolean isAllTableUpgraded() {
        if (AppConfigManager.sDBList == null) {
            // A missing table list is never treated as complete.
            return false;
        }
        // 如果升级计数和当前数据库列表长度一致,则说明所有表都已经检查并升级
        return (upgradedCount == (AppConfigManager.sDBList.size() - outerDbListSize));
    }

    public void setOuterDbListSize(int size) {
        this.outerDbListSize = size;
    }
}
