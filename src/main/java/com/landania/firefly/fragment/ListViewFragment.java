/*
 * Shows the menu list in a ListView, with an image or a text-only adapter chosen by mIsHasImage
 * when the view is built. initView inflates the layout by resource name, builds the flat list from
 * the groups if none was given, picks the adapter and routes taps to mListener or jump. The
 * three-argument init sets the list, listener and image flag, which must happen before the view is
 * built for the flag to matter. Resume and hidden changes also report to UmsAgent under this
 * class's full name, in addition to the base class's reports.
 */
package com.landania.firefly.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.landania.firefly.activity.RemoteMenuBaseActivity;
import com.landania.firefly.adapter.RemoeMenuListHaveImageAdapter;
import com.landania.firefly.adapter.RemoteMenuListNoImageAdapter;
import com.landania.firefly.gd.tmd.UmsAgent;
import com.landania.firefly.remoteui.OnMenuClickListener;
import com.landania.firefly.remoteui.RemoteMenu;
import com.landania.firefly.resource.ResourceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ListViewFragment extends FwRemoteUiBaseFragment {

    /**
     * The full class name, used as the page name in the UmsAgent calls below.
     */
    private String TAG = ListViewFragment.class.getName();

    private ListView mListView;
    private RemoeMenuListHaveImageAdapter mAdapterImg;
    private RemoteMenuListNoImageAdapter mAdapterNoImg;
    private ResourceManager mResourceManager;
    /**
     * Defaults to true; only the three-argument init changes it, and only the adapter chosen in
     * initView is ever created.
     */
    private boolean mIsHasImage = true;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container,
                            Bundle savedInstanceState) {
        mResourceManager = ResourceManager.getInstance(mAct);

        View root = inflater.inflate(
            mResourceManager.getLayoutId("fw_fragment_remote_menu_listview"),
            container, false);
        this.mListView = (ListView) root.findViewById(mResourceManager.getId("lv_remotemenu"));
        // With no flat list, all grouped menus are merged; order follows HashMap iteration and is
        // not defined.
        if (mMenuList == null) {
            mMenuList = new ArrayList<>();
            Set<String> keys = mMenuGroup.keySet();
            for (String key : keys) {
                List<RemoteMenu> list = mMenuGroup.get(key);
                if (list != null) {
                    mMenuList.addAll(list);
                }
            }
        }
        if (mMenuList != null) {
            if (mIsHasImage) {
                mAdapterImg = new RemoeMenuListHaveImageAdapter(
                    (RemoteMenuBaseActivity) mAct, mMenuList);
                mListView.setAdapter(mAdapterImg);
                mAdapterImg.notifyDataSetChanged();
            } else {
                mAdapterNoImg = new RemoteMenuListNoImageAdapter(mAct,
                    mMenuList);
                mListView.setAdapter(mAdapterNoImg);
                mAdapterNoImg.notifyDataSetChanged();
            }

            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // Read at tap time, so the position indexes into whatever list updateMenus
                    // last set.
                    RemoteMenu menu = mMenuList.get(position);
                    if (mListener != null) {
                        mListener.onMenuClick(menu);
                    } else {
                        jump(menu);
                    }
                }
            });
        }

        return root;
    }

    @Override
    protected void initData() {

    }

    public void init(List<RemoteMenu> menus, OnMenuClickListener listener,
                     Boolean isHasImage) {
        mMenuList = menus;
        mListener = listener;
        // The Boolean is unboxed here, so passing null throws NullPointerException.
        this.mIsHasImage = isHasImage;
    }

    @Override
    public void updateMenus(List<RemoteMenu> menuList) {
        mMenuList = menuList;
        // Only the adapter matching the current flag is updated; if the flag changed after the
        // view was built, that adapter is null and nothing is redrawn.
        if (mIsHasImage) {
            if (mAdapterImg != null) {
                mAdapterImg.updateData(menuList);
            }
        } else {
            if (mAdapterNoImg != null) {
                mAdapterNoImg.updateData(menuList);
            }
        }
    }

    @Override
    public void updateAdapter() {
        if (mIsHasImage) {
            if (mAdapterImg != null) {
                mAdapterImg.updateData(mMenuList);
            }
        } else {
            if (mAdapterNoImg != null) {
                mAdapterNoImg.updateData(mMenuList);
            }
        }
    }

    @Override
    public void updateMenus(Map<String, List<RemoteMenu>> menuGroup) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports on every resume, without the hidden and visible-hint test the base class uses.
        UmsAgent.onFragmentResume(mAct, TAG);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            // Reports against the activity under the full class name, separate from the base
            // class's report under the simple name.
            UmsAgent.onPause(mAct);
        } else {
            UmsAgent.onFragmentResume(mAct, TAG);
        }
    }
}
