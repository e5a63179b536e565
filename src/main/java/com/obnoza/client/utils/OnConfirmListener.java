package com.obnoza.client.utils;

/**
 * desc: 确定点击事件
 */
public interface OnConfirmListener {

    /**
     * 确定回调点击事件
     */
    void onConfirmClick();
}
