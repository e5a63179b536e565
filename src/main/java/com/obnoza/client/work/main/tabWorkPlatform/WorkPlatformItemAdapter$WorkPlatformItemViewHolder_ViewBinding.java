/*
 * Binds the logo, name and clickable container of a micro-app grid cell to its view holder, then
 * nulls all three fields on unbind.
 */
package com.obnoza.client.work.main.tabWorkPlatform;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obnoza.client.R;

public class WorkPlatformItemAdapter$WorkPlatformItemViewHolder_ViewBinding implements Unbinder {
  private WorkPlatformItemAdapter.WorkPlatformItemViewHolder target;

  @UiThread
  public WorkPlatformItemAdapter$WorkPlatformItemViewHolder_ViewBinding(
      WorkPlatformItemAdapter.WorkPlatformItemViewHolder target, View source) {
    this.target = target;

    target.mIvLogo = Utils.findRequiredViewAsType(source, R.id.iv_work_platform_item_logo, "field 'mIvLogo'", ImageView.class);
    target.mTvName = Utils.findRequiredViewAsType(source, R.id.tv_work_platform_item_name, "field 'mTvName'", TextView.class);
    // Each required lookup throws if the id is missing or the view has another type.
    target.mLlItem = Utils.findRequiredViewAsType(source, R.id.ll_work_platform_item, "field 'mLlItem'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    WorkPlatformItemAdapter.WorkPlatformItemViewHolder target = this.target;
    // Clearing target first makes a repeated unbind throw instead of nulling the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mIvLogo = null;
    target.mTvName = null;
    target.mLlItem = null;
  }
}
