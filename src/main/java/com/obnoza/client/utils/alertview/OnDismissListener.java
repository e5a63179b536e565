/*
 * Callback for a dismissed alert, given a tag object.
 */
package com.obnoza.client.utils.alertview;

/**
 * desc: 弹框消失的回调接口
 */
public interface OnDismissListener {
    void onDismiss(Object tag);
}
