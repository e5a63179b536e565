package com.obnoza.client.work.main.tabMine;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.obnoza.client.R;

/**
 * Binds the mine tab's name, phone and version labels, and routes four rows and the logout button
 * to onViewClick.
 */
public class TabMineFragt_ViewBinding implements Unbinder {
  private TabMineFragt target;

  /**
   * Keeps the clicked views so unbind can clear their listeners. None of them are fields on the
   * target.
   */
  private View[] clickViews;

  @UiThread
  public TabMineFragt_ViewBinding(final TabMineFragt target, View source) {
    this.target = target;

    target.mTvUserName = Utils.findRequiredViewAsType(source, R.id.tv_tab_mine_user_name, "field 'mTvUserName'", TextView.class);
    target.mTvUserPhone = Utils.findRequiredViewAsType(source, R.id.tv_tab_mine_user_phone, "field 'mTvUserPhone'", TextView.class);
    target.mTvVersion = Utils.findRequiredViewAsType(source, R.id.tv_tab_mine_version, "field 'mTvVersion'", TextView.class);

    // Adding a clickable row means adding its id here. onViewClick then has to handle that id.
    int[] ids = {R.id.ll_tab_mine_safe_setting, R.id.ll_tab_mine_version_upgrade, R.id.ll_tab_mine_zc, R.id.btn_tab_mine_login_out};
    clickViews = new View[ids.length];
    for (int i = 0; i < ids.length; i++) {
      View view = Utils.findRequiredView(source, ids[i], "method 'onViewClick'");
      clickViews[i] = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onViewClick(p0);
        }
      });
    }
  }

  @Override
  @CallSuper
  public void unbind() {
    TabMineFragt target = this.target;
    // Unbinding twice throws. The first call clears the target, so the check catches repeated
    // calls.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTvUserName = null;
    target.mTvUserPhone = null;
    target.mTvVersion = null;

    // Clears every listener so that a click arriving after unbind cannot reach a fragment whose
    // fields are now null.
    for (View view : clickViews) {
      view.setOnClickListener(null);
    }
    clickViews = null;
  }
}
