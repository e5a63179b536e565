package com.obnoza.client.work.main;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.obnoza.client.R;

/**
 * Binds the four bottom tabs of MainActivity: each tab's icon and label go into fields, and each
 * tab container routes clicks to onViewClick.
 */
public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  /**
   * Holds the clicked containers so unbind can detach their listeners after the fields on the
   * target are cleared.
   */
  private View[] tabViews;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    // Looks the views up from the whole window, so every bound id must exist in the activity's
    // content.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    target.mTabIvFirst = Utils.findRequiredViewAsType(source, R.id.iv_main_tab_first, "field 'mTabIvFirst'", ImageView.class);
    target.mTabTvFirst = Utils.findRequiredViewAsType(source, R.id.tv_main_tab_first, "field 'mTabTvFirst'", TextView.class);
    target.mTabIvSecond = Utils.findRequiredViewAsType(source, R.id.iv_main_tab_second, "field 'mTabIvSecond'", ImageView.class);
    target.mTabTvSecond = Utils.findRequiredViewAsType(source, R.id.tv_main_tab_second, "field 'mTabTvSecond'", TextView.class);
    target.mTabIvThird = Utils.findRequiredViewAsType(source, R.id.iv_main_tab_third, "field 'mTabIvThird'", ImageView.class);
    target.mTabTvThird = Utils.findRequiredViewAsType(source, R.id.tv_main_tab_third, "field 'mTabTvThird'", TextView.class);
    target.mTabIvFourth = Utils.findRequiredViewAsType(source, R.id.iv_main_tab_fourth, "field 'mTabIvFourth'", ImageView.class);
    target.mTabTvFourth = Utils.findRequiredViewAsType(source, R.id.tv_main_tab_fourth, "field 'mTabTvFourth'", TextView.class);

    // The order only fixes the slot in tabViews. onViewClick gets the clicked view and has to tell
    // the tabs apart by its id.
    int[] ids = {R.id.ll_main_tab_first, R.id.ll_main_tab_second, R.id.ll_main_tab_third, R.id.ll_main_tab_fourth};
    tabViews = new View[ids.length];
    for (int i = 0; i < ids.length; i++) {
      View view = Utils.findRequiredView(source, ids[i], "method 'onViewClick'");
      tabViews[i] = view;
      // The debouncing listener collapses rapid repeated clicks, so a double tap does not switch
      // tabs twice.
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
    MainActivity target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTabIvFirst = null;
    target.mTabTvFirst = null;
    target.mTabIvSecond = null;
    target.mTabTvSecond = null;
    target.mTabIvThird = null;
    target.mTabTvThird = null;
    target.mTabIvFourth = null;
    target.mTabTvFourth = null;

    for (View view : tabViews) {
      view.setOnClickListener(null);
    }
    tabViews = null;
  }
}
