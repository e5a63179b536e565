/*
 * Static helpers that show either a CusDialog holding a caller's view or a prompt AlertView with a
 * cancel button and one confirm button.
 */
package com.obnoza.client.utils;

import android.content.Context;
import android.view.View;

import com.obnoza.client.utils.alertview.AlertView;

/**
 * desc:对弹框的扩展
 */
public class DialogUtils {

    /**
     * 弹出一个自定义的弹框
     */
    public static CusDialog showCustomizeDialog(Context context, View contentView, final OnConfirmListener onConfirmListener) {
        CusDialog dialog = new CusDialog(context);
        // The view is set before show, and CusDialog.onCreate keeps it because this constructor
        // leaves its layout ID at zero.
        dialog.setContentView(contentView);
        dialog.show();
        return dialog;
    }

    /**
     * 处理一个提示的弹框
     */
    public static void showAlertView(Context context, String msg, final OnConfirmListener onConfirmClick) {
        AlertView alertView = new AlertView("提示 ", msg, "取消", new String[]{"确定"}, null, context,
                AlertView.Style.Alert, (o, position) -> {
            // Only position 0 triggers the listener, and a null listener is skipped.
            if (position == 0) {
                if (onConfirmClick != null) {
                    onConfirmClick.onConfirmClick();
                }
            }
        }, true);
        alertView.show();
    }
}
