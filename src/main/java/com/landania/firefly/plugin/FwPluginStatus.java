/*
 * Plugin lifecycle states, each tied to the integer stored in the database; get maps an integer
 * back to its state.
 */
package com.landania.firefly.plugin;

public enum FwPluginStatus {
    INVALID(-1), // 失败
    DOWNLOAD(0), // 待下载
    INSTALL_FROM_ASSET(2), // 正在处理
    INSTALL_FROM_DOWNLOAD(3), // 正在处理
    READY(4), UNDOWNLOAD(5), // 非及时下载
    NEED_UPDATE(6),
    DELETING(7), UNINSTALL(8);

    private int state;

    FwPluginStatus(int state) {
        this.state = state;
    }

    /**
     * Linear search over the constants. Any unmatched number, such as 1, which no constant uses,
     * maps to INVALID.
     */
    public static FwPluginStatus get(int status) {
        for (FwPluginStatus s : values()) {
            if (s.state == status) {
                return s;
            }
        }
        return INVALID;
    }

    public int getValue() {
        return state;
    }
}
