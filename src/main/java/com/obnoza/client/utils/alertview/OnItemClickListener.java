/*
 * Callback for a clicked alert item, given a tag and the position.
 */
package com.obnoza.client.utils.alertview;

/**
 * desc: 弹框的条目点击事件
 */
public interface OnItemClickListener {
    void onItemClick(Object tag,int position);
}
