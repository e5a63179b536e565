package com.landania.firefly.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 网页 alert / confirm 的原生对话框
 */
public class MessageUtils {

    public interface DialogClickListener {
        void positiveClick();

        void negativeClick();
    }

    /**
     * The dialog cannot be cancelled, so it only closes through its button. show() must run on the
     * UI thread with a context that can host a dialog.
     */
    public static void showDialogOneBtn(Context context, String msg, final DialogClickListener listener) {
        new AlertDialog.Builder(context)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With a null listener, the button just closes the dialog.
                        if (listener != null) {
                            listener.positiveClick();
                        }
                    }
                })
                .show();
    }

    /**
     * Also cannot be cancelled. Each button closes the dialog, and the listener hears exactly one
     * of the two choices.
     */
    public static void showDialogTwoBtn(Context context, String msg, final DialogClickListener listener) {
        new AlertDialog.Builder(context)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.positiveClick();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.negativeClick();
                        }
                    }
                })
                .show();
    }
}
