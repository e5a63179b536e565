/*
 * Holds the remote UI data a fragment shows: the tab, its banners, flat menu list and grouped
 * menus, and an optional click listener. init(context, tab) fills these through RemoteUiManager;
 * updateTab refills them from a new tab and calls the subclass's updateAdapter to redraw.
 * Subclasses render the data through updateAdapter and updateMenus, while the jump and goto
 * helpers pass the hosting activity and a menu, banner or web data to RemoteUiJump.
 */
package com.landania.firefly.fragment;

import android.content.Context;

import com.landania.firefly.data.JumpWebData;
import com.landania.firefly.remoteui.OnMenuClickListener;
import com.landania.firefly.remoteui.RemoteBanner;
import com.landania.firefly.remoteui.RemoteMenu;
import com.landania.firefly.remoteui.RemoteTab;
import com.landania.firefly.remoteui.RemoteUiJump;
import com.landania.firefly.remoteui.RemoteUiManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @description 这个类的主要作用是 配载菜单和Banner数据
 */
public abstract class FwRemoteUiBaseFragment extends FwBaseFragment {
    protected List<RemoteMenu> mMenuList = new ArrayList<RemoteMenu>();
    protected HashMap<String, List<RemoteMenu>> mMenuGroup = new HashMap<String, List<RemoteMenu>>();
    protected List<RemoteBanner> mBannerList = new ArrayList<RemoteBanner>();
    protected RemoteTab mTab;
    protected OnMenuClickListener mListener;

    protected RemoteUiManager mRemoteUiManager;

    public void init(List<RemoteMenu> menuList, OnMenuClickListener listener) {
        // The caller's list object is stored as is, so a later updateTab clear() also empties the
        // caller's list.
        mMenuList = menuList;
        mListener = listener;
    }

    public void init(Context context, RemoteTab tab) {
        // A null tab or context leaves every field unchanged; updateTab depends on
        // mRemoteUiManager set here, so this overload must run before it.
        if (tab != null && context != null) {
            mTab = tab;
            mRemoteUiManager = RemoteUiManager.getInstance(context);
            // Banner
            mBannerList = mRemoteUiManager.getBannerList(mTab.banners);
            // 二级分组菜单 menuGroup + group + menus = secondlevel
            mMenuList = mRemoteUiManager.getMenuList(mTab.menus);

            mMenuGroup = mRemoteUiManager.getMenuGroupMap(mTab.menuGroupMap);
        }
    }

    public void updateTab(RemoteTab tab) {
        if (tab != null) {
            mTab = tab;

            // Clearing empties the old list objects, which anyone still holding them sees, before
            // the fields are pointed at fresh lists.
            mBannerList.clear();
            mMenuList.clear();

            // Banner
            mBannerList = mRemoteUiManager.getBannerList(mTab.banners);
            // 二级分组菜单 menuGroup + group + menus = secondlevel
            mMenuList = mRemoteUiManager.getMenuList(mTab.menus);

            mMenuGroup = mRemoteUiManager.getMenuGroupMap(mTab.menuGroupMap);

            // Subclasses redraw from the refreshed fields.
            updateAdapter();
        }
    }

    public abstract void updateAdapter();

    @Deprecated
    public abstract void updateMenus(List<RemoteMenu> menuList);

    public abstract void updateMenus(Map<String, List<RemoteMenu>> menuGroup);


    public void preDestroy() {
    }

    public void jump(RemoteBanner banner) {
        RemoteUiJump.jump(mAct, banner);
    }

    public void jump(RemoteMenu menu) {
        RemoteUiJump.jump(mAct, menu);
    }

    protected void gotoSubMenuActivity(RemoteMenu menu) {
        RemoteUiJump.gotoSubMenuActivity(mAct, menu);
    }

    protected void gotoWebviewActivity(RemoteMenu menu) {
        RemoteUiJump.gotoWebviewActivity(mAct, menu);
    }

    protected void gotoWebviewActivity(RemoteBanner banner) {
        RemoteUiJump.gotoWebviewActivity(mAct, banner);
    }

    protected void gotoWebviewActivity(JumpWebData jumpWebData) {
        RemoteUiJump.gotoWebviewActivity(mAct, jumpWebData);
    }

    protected void gotoNative(RemoteMenu menu) {
        RemoteUiJump.gotoNative(mAct, menu);
    }

    protected void gotoNative(RemoteBanner banner) {
        RemoteUiJump.gotoNative(mAct, banner);
    }
}
