/*
 * Binds a category row's name TextView and its nested RecyclerView to the view holder, then nulls
 * both fields on unbind.
 */
package com.obnoza.client.work.main.tabWorkPlatform;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.obnoza.client.R;

public class WorkPlatformCategoryAdapter$WorkPlatformCategoryViewHolder_ViewBinding implements Unbinder {
  private WorkPlatformCategoryAdapter.WorkPlatformCategoryViewHolder target;

  @UiThread
  public WorkPlatformCategoryAdapter$WorkPlatformCategoryViewHolder_ViewBinding(
      WorkPlatformCategoryAdapter.WorkPlatformCategoryViewHolder target, View source) {
    this.target = target;

    // Both lookups throw if the id is missing or the view is of another type, so the row layout
    // must contain both views.
    target.mTvName = Utils.findRequiredViewAsType(source, R.id.tv_work_platform_category_name, "field 'mTvName'", TextView.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.rv_work_platform_item, "field 'mRecyclerView'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    WorkPlatformCategoryAdapter.WorkPlatformCategoryViewHolder target = this.target;
    // A second unbind call throws because target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTvName = null;
    target.mRecyclerView = null;
  }
}
