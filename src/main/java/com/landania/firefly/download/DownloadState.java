package com.landania.firefly.download;

/**
 * 下载状态
 */
public enum DownloadState {
    /**
     * These numbers are stored in the state column, so existing values must keep their meaning.
     */
    PENDING(0), // 等待下载
    SUCCESS(1), // 下载成功
    PAUSE(2), // 暂停
    DOWNLOADING(3), // 下载中
    FAILED(4), // 下载失败
    CANCELED(5);// 取消

    private int state;


    /**
     * 私有类型
     *
     * @param state
     */
    private DownloadState(int state) {
        this.state = state;
    }


    /**
     * 获取状态类型
     *
     * @param state
     * @return
     */
    public static DownloadState get(int state) {
        // An unknown number maps to PENDING; for example get(9) returns PENDING.
        for (DownloadState status : values()) {
            if (status.state == state) {
                return status;
            }
        }
        return PENDING;
    }


    /**
     * 获取值
     *
     * @return
     */
    public int getValue() {
        return this.state;
    }
}
