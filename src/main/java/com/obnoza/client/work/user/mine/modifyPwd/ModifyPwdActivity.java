/*
 * Screen where the signed-in user sets a new password. init masks the account name and registers
 * the input watcher, so each edit recolors three strength bars and the save button. The bound
 * click handler either toggles password visibility or validates the input and submits it through
 * UserAPIHelper.changePwd. The callback shows ModifyPwdStatusDialog with the outcome; an empty
 * response body counts as success, and only then is the new value stored locally. init uses the
 * view fields directly, so they have to be bound before it runs.
 */
package com.obnoza.client.work.user.mine.modifyPwd;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnoza.client.R;
import com.obnoza.client.base.BaseActivity;
import com.obnoza.client.bean.user.account.AccountBean;
import com.obnoza.client.bean.user.changePwd.ChangePwdParam;
import com.obnoza.client.net.function.user.UserAPIHelper;
import com.obnoza.client.net.retrofit.callback.CusNetThrowable;
import com.obnoza.client.net.retrofit.callback.CusSub;
import com.obnoza.client.utils.ToastUtil;
import com.obnoza.client.work.user.UserDataManager;
import com.obnoza.client.work.user.utils.PasswordUtil;

import java.io.IOException;

import okhttp3.ResponseBody;

public class ModifyPwdActivity extends BaseActivity implements TextWatcher {

    /**
     * 是否是公开状态
     */
    private boolean isShowPwd = false;

    /**
     * These view fields are assigned by ModifyPwdActivity_ViewBinding and set back to null on
     * unbind.
     */
    TextView mTvUsername;

    EditText mEditText;

    ImageView mIvPwdOpenStatus;

    /**
     * The three bars light up from left to right as the strength level rises.
     */
    TextView mPwdStrengthLow;

    TextView mPwdStrengthMiddle;

    TextView mPwdStrengthHeight;

    Button mBtnSaveNewPwd;


    @Override
    protected int getLayoutID() {
        return R.layout.activity_mine_modify_pwd;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        AccountBean accountBean = UserDataManager.getIns().getAccountBean();
        // For a name "alice", the next step yields "alic*".
        String name = accountBean.getName();
        // 只隐藏最后一个字
        name = name.substring(0, name.length() - 1) + "*";
        mTvUsername.setText(name);

        // Registering the activity as the TextWatcher makes onTextChanged drive the strength
        // display on each edit.
        mEditText.addTextChangedListener(this);
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Trimmed the same way as in saveNewPwd, so the bars rate exactly the string that would be
        // validated and sent.
        String password = s.toString().trim();
        if (TextUtils.isEmpty(password)) {
            mPwdStrengthLow.setBackgroundResource(R.color.cD5D5D5);
            mPwdStrengthMiddle.setBackgroundResource(R.color.cD5D5D5);
            mPwdStrengthHeight.setBackgroundResource(R.color.cD5D5D5);
            mBtnSaveNewPwd.setBackgroundResource(R.drawable.shape_mine_bg_btn_modify_pwd_gray);
            return;
        }

        // Level 1 lights one bar, 2 lights two and 3 lights all three. Only levels 2 and 3 turn
        // the button blue, which matches saveNewPwd refusing anything below 2. Any other value
        // falls through to the all-grey branch.
        if (1 == PasswordUtil.pwdStrength(password)) {
            mPwdStrengthLow.setBackgroundResource(R.color.cF19A9A);
            mPwdStrengthMiddle.setBackgroundResource(R.color.cD5D5D5);
            mPwdStrengthHeight.setBackgroundResource(R.color.cD5D5D5);

            mBtnSaveNewPwd.setBackgroundResource(R.drawable.shape_mine_bg_btn_modify_pwd_gray);
        } else if (2 == PasswordUtil.pwdStrength(password)) {
            mPwdStrengthLow.setBackgroundResource(R.color.cF19A9A);
            mPwdStrengthMiddle.setBackgroundResource(R.color.cDE4949);
            mPwdStrengthHeight.setBackgroundResource(R.color.cD5D5D5);

            mBtnSaveNewPwd.setBackgroundResource(R.drawable.shape_mine_bg_btn_modify_pwd_blue);
        } else if (3 == PasswordUtil.pwdStrength(password)) {
            mPwdStrengthLow.setBackgroundResource(R.color.cF19A9A);
            mPwdStrengthMiddle.setBackgroundResource(R.color.cDE4949);
            mPwdStrengthHeight.setBackgroundResource(R.color.cD30000);

            mBtnSaveNewPwd.setBackgroundResource(R.drawable.shape_mine_bg_btn_modify_pwd_blue);
        } else {
            mPwdStrengthLow.setBackgroundResource(R.color.cD5D5D5);
            mPwdStrengthMiddle.setBackgroundResource(R.color.cD5D5D5);
            mPwdStrengthHeight.setBackgroundResource(R.color.cD5D5D5);
            mBtnSaveNewPwd.setBackgroundResource(R.drawable.shape_mine_bg_btn_modify_pwd_gray);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }


    /**
     * Reached through the click listeners set in ModifyPwdActivity_ViewBinding; ids not listed
     * here are ignored.
     */
    void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.iv_modify_pwd_open_status:
                showOrHidePwd();
                break;

            case R.id.btn_modify_pwd_save:
                saveNewPwd();
                break;
            default:
                break;
        }
    }

    /**
     * 根据状态显示或者隐藏（设置为明文/密文显示）
     */
    private void showOrHidePwd() {
        // A true flag means the text is shown in plain form at present, so this branch masks it
        // again and shows the closed-eye icon.
        if (isShowPwd) {
            mIvPwdOpenStatus.setBackgroundResource(R.drawable.ic_mine_modify_pwd_eye_close);
            mEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            mIvPwdOpenStatus.setBackgroundResource(R.drawable.ic_mine_modify_pwd_eye_open);
            mEditText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }

        // Puts the caret after the last character once the display mode changes; this is skipped
        // when the field is empty.
        if (!TextUtils.isEmpty(mEditText.getText().toString())) {
            mEditText.setSelection(mEditText.getText().toString().length());
        }

        // The flag is flipped only after the UI has been updated, so it always describes what is
        // on screen.
        isShowPwd = !isShowPwd;
    }


    /**
     * 保存新密码
     */
    private void saveNewPwd() {
        // The checks run in this order: empty, too short, too long, strength. Each failing check
        // except the strength check shows a toast before returning.
        String password = mEditText.getText().toString().trim();
        if (TextUtils.isEmpty(password)) {
            ToastUtil.show("新密码不能为空！");
            return;
        }

        if (!PasswordUtil.isPwdLengthAble(password)) {
            ToastUtil.show("密码长度不少于6位！");
            return;
        }

        if (PasswordUtil.isPwdLengthBigger16(password)) {
            ToastUtil.show("密码格式不符合要求，请重新填写！");
            return;
        }

        // 密码强度不足时不保存
        if (PasswordUtil.pwdStrength(password) < 2) {
            return;
        }


        // currentPassword takes the stored login password, and newPassword takes the result of
        // PasswordUtil.encryptBySha256 on the trimmed input.
        String curLoginPassword = UserDataManager.getIns().getLoginPassword();
        String newLoginPassword = PasswordUtil.encryptBySha256(password);

        ChangePwdParam changePwdParam = new ChangePwdParam();
        changePwdParam.currentPassword = curLoginPassword;
        changePwdParam.newPassword = newLoginPassword;

        UserAPIHelper.getIns().changePwd(changePwdParam, new CusSub<ResponseBody>() {
            @Override
            public void onSuc(ResponseBody responseBody) {
                try {
                    // If bytes() throws, the stack trace is only printed and no dialog appears.
                    String respJsonStr = new String(responseBody.bytes(), "UTF-8");
                    // 如果返回的为空，则是成功了。
                    if (TextUtils.isEmpty(respJsonStr)) {
                        // Stores the same value that was sent, and only when the body is empty.
                        UserDataManager.getIns().savePassword(newLoginPassword);
                        showModifyStatusDialog(true);
                    } else {
                        showModifyStatusDialog(false);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(CusNetThrowable cusNetThrowable) {
                // Network or server errors are reported to the user as a failed change.
                showModifyStatusDialog(false);
            }
        });
    }


    /**
     * 修改密码结果弹框
     *
     * @param isSuccess 是否修改成功
     */
    private void showModifyStatusDialog(boolean isSuccess) {
        // Each call builds a new dialog, so repeated results stack separate dialogs.
        ModifyPwdStatusDialog dialog = new ModifyPwdStatusDialog(this, isSuccess);
        dialog.show();
    }
}
