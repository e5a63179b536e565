/*
 * ButterKnife binder for ModifyPwdActivity. The constructor looks up each view by id and assigns
 * it to the activity's fields. It wires the eye icon and the save button to onViewClick through
 * debouncing listeners, which drop rapid repeat clicks. unbind undoes all of it in reverse: it
 * nulls the fields and detaches both listeners, and it may be called once only.
 */
package com.obnoza.client.work.user.mine.modifyPwd;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.obnoza.client.R;

public class ModifyPwdActivity_ViewBinding implements Unbinder {
    private ModifyPwdActivity target;

    private View ivModifyPwdOpenStatusView;
    private View btnModifyPwdSaveView;

    public ModifyPwdActivity_ViewBinding(ModifyPwdActivity target) {
        // Without an explicit root, views are searched under the window's decor view, so the
        // content view must already be set.
        this(target, target.getWindow().getDecorView());
    }

    public ModifyPwdActivity_ViewBinding(final ModifyPwdActivity target, View source) {
        this.target = target;

        target.mTvUsername = Utils.findRequiredViewAsType(source, R.id.tv_modify_pwd_username, "field 'mTvUsername'", TextView.class);
        target.mEditText = Utils.findRequiredViewAsType(source, R.id.et_modify_pwd, "field 'mEditText'", EditText.class);
        // findRequiredView throws when the id is missing from the layout, and the string names the
        // field in that error.
        View view = Utils.findRequiredView(source, R.id.iv_modify_pwd_open_status, "field 'mIvPwdOpenStatus' and method 'onViewClick'");
        target.mIvPwdOpenStatus = Utils.castView(view, R.id.iv_modify_pwd_open_status, "field 'mIvPwdOpenStatus'", ImageView.class);
        // Kept so unbind can detach the listener later; the local variable is reused for the save
        // button.
        ivModifyPwdOpenStatusView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClick(p0);
            }
        });
        target.mPwdStrengthLow = Utils.findRequiredViewAsType(source, R.id.tv_modify_pwd_strength_low, "field 'mPwdStrengthLow'", TextView.class);
        target.mPwdStrengthMiddle = Utils.findRequiredViewAsType(source, R.id.tv_modify_pwd_strength_middle, "field 'mPwdStrengthMiddle'", TextView.class);
        target.mPwdStrengthHeight = Utils.findRequiredViewAsType(source, R.id.tv_modify_pwd_strength_height, "field 'mPwdStrengthHeight'", TextView.class);
        view = Utils.findRequiredView(source, R.id.btn_modify_pwd_save, "field 'mBtnSaveNewPwd' and method 'onViewClick'");
        target.mBtnSaveNewPwd = Utils.castView(view, R.id.btn_modify_pwd_save, "field 'mBtnSaveNewPwd'", Button.class);
        btnModifyPwdSaveView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onViewClick(p0);
            }
        });
    }

    @Override
    public void unbind() {
        ModifyPwdActivity target = this.target;
        // A second unbind finds target already null and throws, so the fields are never cleared
        // twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mTvUsername = null;
        target.mEditText = null;
        target.mIvPwdOpenStatus = null;
        target.mPwdStrengthLow = null;
        target.mPwdStrengthMiddle = null;
        target.mPwdStrengthHeight = null;
        target.mBtnSaveNewPwd = null;

        // Detaching the listeners drops their references to target, so the activity is no longer
        // reachable through them.
        ivModifyPwdOpenStatusView.setOnClickListener(null);
        ivModifyPwdOpenStatusView = null;
        btnModifyPwdSaveView.setOnClickListener(null);
        btnModifyPwdSaveView = null;
    }
}
