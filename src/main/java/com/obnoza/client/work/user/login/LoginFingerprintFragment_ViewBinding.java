package com.obnoza.client.work.user.login;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.obnoza.client.R;

/**
 * Binds the fingerprint login screen's username label, and routes the switch-method row and the
 * fingerprint icon to onViewClick.
 */
public class LoginFingerprintFragment_ViewBinding implements Unbinder {
  private LoginFingerprintFragment target;

  /**
   * These two views are held only to remove their listeners in unbind.
   */
  private View llFingerprintChangeMethodView;
  private View ivLoginFingerprintView;

  @UiThread
  public LoginFingerprintFragment_ViewBinding(final LoginFingerprintFragment target, View source) {
    this.target = target;

    target.mTvUsername = Utils.findRequiredViewAsType(source, R.id.tv_login_fingerprint_username, "field 'mTvUsername'", TextView.class);
    View view = Utils.findRequiredView(source, R.id.ll_fingerprint_change_method, "method 'onViewClick'");
    llFingerprintChangeMethodView = view;
    // Debounced, so a quick double tap on the switch-method row triggers one action, not two.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_login_fingerprint, "method 'onViewClick'");
    ivLoginFingerprintView = view;
    // The fingerprint icon shares the same handler, which tells the two views apart by their ids.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    LoginFingerprintFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clears the target first, so a repeated unbind reaches the guard above and throws.
    this.target = null;

    target.mTvUsername = null;

    llFingerprintChangeMethodView.setOnClickListener(null);
    llFingerprintChangeMethodView = null;
    ivLoginFingerprintView.setOnClickListener(null);
    ivLoginFingerprintView = null;
  }
}
