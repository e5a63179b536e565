/*
 * A Dialog with the dialogActivity style that, once created, centers its window, optionally sets a
 * layout, and cannot be closed by back press or outside touch.
 */
package com.obnoza.client.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;

import com.obnoza.client.R;

/**
 * desc: 自定义弹框
 */
public class CusDialog extends Dialog{

    private int layoutResID;

    public CusDialog(Context context) {
        super(context, R.style.dialogActivity);
    }

    public CusDialog(Context context, int layoutID) {
        super(context, R.style.dialogActivity);
        this.layoutResID = layoutID;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setGravity(Gravity.CENTER);
        // The one-argument constructor leaves the ID at zero, which skips this call, so a view the
        // caller set before show is kept.
        if (layoutResID != 0)
            setContentView(layoutResID);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
}
