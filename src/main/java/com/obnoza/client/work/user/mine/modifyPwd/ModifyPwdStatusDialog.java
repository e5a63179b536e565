/*
 * Dialog that reports the result of a password change. The constructor picks the icon and the text
 * from the success flag, and show stretches the window across the screen before displaying it.
 */
package com.obnoza.client.work.user.mine.modifyPwd;

import android.app.Dialog;
import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnoza.client.R;

public class ModifyPwdStatusDialog extends Dialog {

    /**
     * @param isSuccess 是否修改成功
     */
    public ModifyPwdStatusDialog(Context context, boolean isSuccess) {
        super(context);
        setContentView(R.layout.dialog_modify_pwd_status);

        ImageView iv = findViewById(R.id.iv_modify_pwd_status);
        TextView textView = findViewById(R.id.tv_modify_pwd_status);

        if (isSuccess) {
            iv.setBackgroundResource(R.drawable.ic_mine_modify_pwd_success);
            textView.setText(R.string.modify_success);
        } else {
            iv.setBackgroundResource(R.drawable.ic_mine_modify_pwd_fail);
            textView.setText(R.string.modify_fail);
        }
    }


    @Override
    public void show() {
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, giving full width and content height. This
        // is set before super.show() so it applies when the window opens.
        getWindow().setLayout(-1, -2);
        super.show();
    }
}
