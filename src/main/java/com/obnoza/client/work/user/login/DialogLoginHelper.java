/*
 * Shows a centred DialogPlus dialog that lets the user move from the current login screen to
 * another one. The `type` argument decides which of the two option rows become visible. Tapping an
 * option posts a SwitchLoginFragmentEvent with the target screen code through EventUtil and then
 * closes the dialog. Cancel only closes it. Apart from the lazily created single instance, the
 * helper keeps no state, so each show() call inflates a fresh layout and dialog.
 */
package com.obnoza.client.work.user.login;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;

import com.obnoza.client.R;
import com.obnoza.client.utils.EventUtil;
import com.obnoza.client.work.user.login.event.SwitchLoginFragmentEvent;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.ViewHolder;

public class DialogLoginHelper {
    private static DialogLoginHelper mInstance;

    /**
     * Double-checked locking: the second null check inside the lock stops two threads that both
     * saw null from each creating an instance.
     */
    public static DialogLoginHelper getIns(){
        if(mInstance == null){
            synchronized (DialogLoginHelper.class){
                if(mInstance == null){
                    mInstance = new DialogLoginHelper();
                }
            }
        }
        return mInstance;
    }

    /** 在密码界面“切换登录方式” */
    public static final int TYPE_CHAGE_METHOD_IN_PASSWORD = 200;

    /** 在验证码界面“切换登录方式” */
    public static final int TYPE_CHAGE_METHOD_IN_VERIFY = 100;

    /** 在指纹界面“切换登录方式” */
    public static final int TYPE_CHAGE_METHOD_IN_FINGERPRINT = 300;

    /**
     * `type` is expected to be one of the TYPE_CHAGE_METHOD_IN_* constants; any other value
     * matches no case and leaves both rows as the layout inflated them.
     */
    public void show(Context context, int type){
        final View headerView = LayoutInflater.from(context).inflate(R.layout.dialog_select_login_method, null, false);
        ViewHolder holder = new ViewHolder(headerView);
        DialogPlus dialogPlus = DialogPlus.newDialog(context)
                .setGravity(Gravity.CENTER)
                .setContentBackgroundResource(R.drawable.shape_dialog_login_method_bg)
                .setContentHolder(holder)
                .create();

        View llVerifyLogin = headerView.findViewById(R.id.ll_dialog_verify_login);
        View llPasswordLogin = headerView.findViewById(R.id.ll_dialog_password_login);

        // Rows are only switched to VISIBLE here; nothing in this method hides them. Example:
        // called from the password screen (200), only the verify-code row is made visible; from
        // the fingerprint screen (300), both rows are.
        switch (type){
            case TYPE_CHAGE_METHOD_IN_VERIFY:
                llPasswordLogin.setVisibility(View.VISIBLE);
                break;

            case TYPE_CHAGE_METHOD_IN_PASSWORD:
                llVerifyLogin.setVisibility(View.VISIBLE);
                break;

            case TYPE_CHAGE_METHOD_IN_FINGERPRINT:
                llVerifyLogin.setVisibility(View.VISIBLE);
                llPasswordLogin.setVisibility(View.VISIBLE);
                break;
        }

        // 1000：验证码登录界面
        llVerifyLogin.setOnClickListener(v -> {
            // LoginActivity.onSwitchLoginFragmentEvent receives this event and, for code 1000,
            // shows the verify-code fragment, creating it on first use.
            SwitchLoginFragmentEvent event = new SwitchLoginFragmentEvent(1000);
            EventUtil.post(event);
            dialogPlus.dismiss();
        });

        // 2000：密码登录界面
        llPasswordLogin.setOnClickListener(v -> {
            // For code 2000 the activity's subscriber shows the password fragment, creating it if
            // it does not exist yet.
            SwitchLoginFragmentEvent event = new SwitchLoginFragmentEvent(2000);
            EventUtil.post(event);
            dialogPlus.dismiss();
        });

        View btnCancel = headerView.findViewById(R.id.btn_dialog_login_method_cancel);
        btnCancel.setOnClickListener(v -> {
            dialogPlus.dismiss();
        });

        // The dialog is shown only after every listener is attached, so no tap can arrive before
        // its handler exists.
        dialogPlus.show();

    }
}
