/*
 * Finds the category RecyclerView for TabWorkPlatformFragt and clears that field on unbind.
 */
package com.obnoza.client.work.main.tabWorkPlatform;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obnoza.client.R;

public class TabWorkPlatformFragt_ViewBinding implements Unbinder {
  private TabWorkPlatformFragt target;

  @UiThread
  public TabWorkPlatformFragt_ViewBinding(TabWorkPlatformFragt target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is absent from the layout or the view is not a
    // RecyclerView.
    target.mRvCategory = Utils.findRequiredViewAsType(source, R.id.rv_work_platform, "field 'mRvCategory'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TabWorkPlatformFragt target = this.target;
    // Clearing target makes unbind single-use: a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRvCategory = null;
  }
}
