package com.obnoza.client.work.main.tabHome;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.obnoza.client.R;
import com.obnoza.client.work.main.tabHome.view.IndexNoticeView;

/**
 * Binds the home tab's notice view, and routes clicks on the message area and the scan icon to
 * onViewClick.
 */
public class TabHomeFragt_ViewBinding implements Unbinder {
  private TabHomeFragt target;

  private View rlTabHomeMessageView;
  private View ivTabHomeScanView;

  @UiThread
  public TabHomeFragt_ViewBinding(final TabHomeFragt target, View source) {
    this.target = target;

    // Fails with an IllegalStateException naming this field if the layout has no view with this
    // id, or the view is of another type.
    target.mIndexNoticeView = Utils.findRequiredViewAsType(source, R.id.index_notice_view, "field 'mIndexNoticeView'", IndexNoticeView.class);
    View view = Utils.findRequiredView(source, R.id.rl_tab_home_message, "method 'onViewClick'");
    rlTabHomeMessageView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_tab_home_scan, "method 'onViewClick'");
    ivTabHomeScanView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // Both views share one handler, which receives the clicked view and must branch on its id.
        target.onViewClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    TabHomeFragt target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mIndexNoticeView = null;

    // The references kept at bind time let the listeners be removed even though the fragment's
    // field is already null.
    rlTabHomeMessageView.setOnClickListener(null);
    rlTabHomeMessageView = null;
    ivTabHomeScanView.setOnClickListener(null);
    ivTabHomeScanView = null;
  }
}
