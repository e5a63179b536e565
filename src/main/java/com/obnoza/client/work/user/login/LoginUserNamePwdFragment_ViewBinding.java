package com.obnoza.client.work.user.login;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.obnoza.client.R;

/**
 * Binds the username/password login screen: input fields, protocol checkbox, buttons, and five
 * clickable views routed to onClick.
 */
public class LoginUserNamePwdFragment_ViewBinding implements Unbinder {
  private LoginUserNamePwdFragment target;

  /**
   * Click views are kept separately because several of them are also fields that unbind sets to
   * null first.
   */
  private View[] clickViews;

  @UiThread
  public LoginUserNamePwdFragment_ViewBinding(final LoginUserNamePwdFragment target, View source) {
    this.target = target;

    target.mEtUsername = Utils.findRequiredViewAsType(source, R.id.et_login_username, "field 'mEtUsername'", EditText.class);
    target.mEtPwd = Utils.findRequiredViewAsType(source, R.id.et_login_pwd, "field 'mEtPwd'", EditText.class);
    target.mEtVerify = Utils.findRequiredViewAsType(source, R.id.et_login_verify, "field 'mEtVerify'", EditText.class);
    target.cbProtocol = Utils.findRequiredViewAsType(source, R.id.cb_login_protocol, "field 'cbProtocol'", CheckBox.class);
    target.tvProtocol = Utils.findRequiredViewAsType(source, R.id.tvProtocol, "field 'tvProtocol'", TextView.class);
    target.btnLoginLogin = Utils.findRequiredViewAsType(source, R.id.btn_login_login, "field 'btnLoginLogin'", Button.class);
    // tvCheckNet is typed as Button, so the view with this id must be a Button in the layout, or
    // binding fails.
    target.tvCheckNet = Utils.findRequiredViewAsType(source, R.id.tv_check_net, "field 'tvCheckNet'", Button.class);
    target.llUsernamePwdChangeMethod = Utils.findRequiredViewAsType(source, R.id.ll_username_pwd_change_method, "field 'llUsernamePwdChangeMethod'", LinearLayout.class);
    target.mTvGetVerifyCode = Utils.findRequiredViewAsType(source, R.id.tv_login_get_verify, "field 'mTvGetVerifyCode'", TextView.class);

    // Each id here is also bound as a field above. onClick has to branch on the clicked view's id.
    int[] ids = {R.id.btn_login_login, R.id.ll_username_pwd_change_method, R.id.tvProtocol, R.id.tv_check_net, R.id.tv_login_get_verify};
    clickViews = new View[ids.length];
    for (int i = 0; i < ids.length; i++) {
      // The description string only appears in the exception thrown when the id is missing from
      // the layout.
      View view = Utils.findRequiredView(source, ids[i], "method 'onClick'");
      clickViews[i] = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onClick(p0);
        }
      });
    }
  }

  @Override
  @CallSuper
  public void unbind() {
    LoginUserNamePwdFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mEtUsername = null;
    target.mEtPwd = null;
    target.mEtVerify = null;
    target.cbProtocol = null;
    target.tvProtocol = null;
    target.btnLoginLogin = null;
    target.tvCheckNet = null;
    target.llUsernamePwdChangeMethod = null;
    target.mTvGetVerifyCode = null;

    // Removes the debouncing listeners. Setting the array to null afterwards leaves them
    // unreachable from the binding.
    for (View view : clickViews) {
      view.setOnClickListener(null);
    }
    clickViews = null;
  }
}
