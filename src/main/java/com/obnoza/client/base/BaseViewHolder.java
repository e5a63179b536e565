package com.obnoza.client.base;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;

/**
 * ViewHolder 基类：构造时绑定控件
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(View itemView) {
        super(itemView);
        // Fields are bound once here and stay bound while the holder is recycled.
        ButterKnife.bind(this, itemView);
    }
}
