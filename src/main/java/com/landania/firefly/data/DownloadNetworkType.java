/*
 * Network condition for downloads, kept as an int code: 1 for Wi-Fi only, 2 for any network.
 */
package com.landania.firefly.data;

public enum DownloadNetworkType {
    TYPE_WIFI(1),
    TYPE_ALL(2);

    private int type;

    private DownloadNetworkType(int t) {
        type = t;
    }

    public static DownloadNetworkType get(int t) {
        for (DownloadNetworkType type : DownloadNetworkType.values()) {
            if (type.type == t) {
                return type;
            }
        }
        // Unknown codes, such as 0 or 3, fall back to TYPE_WIFI.
        return TYPE_WIFI;
    }

    public int getValue() {
        return type;
    }
}
