/*
 * Shows the menu list in a grid and handles taps. initView inflates the layout by resource name,
 * builds the flat menu list from the groups if none was given, and attaches a
 * RemoteMenuGridViewAdapter. A tap passes the menu to mListener when one is set, else to jump.
 * updateMenus and updateAdapter push the current list into the adapter.
 */
package com.landania.firefly.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.landania.firefly.activity.RemoteMenuBaseActivity;
import com.landania.firefly.adapter.RemoteMenuGridViewAdapter;
import com.landania.firefly.remoteui.RemoteMenu;
import com.landania.firefly.resource.ResourceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GridViewFragment extends FwRemoteUiBaseFragment {

    private String TAG = "GridViewFragment";

    private GridView gridView;
    private RemoteMenuGridViewAdapter adapter;
    private ResourceManager mResourceManager;

    @Override
    protected View initView(LayoutInflater inflater, ViewGroup container,
                         Bundle savedInstanceState) {
        mResourceManager = ResourceManager.getInstance(mAct);
        View root = inflater.inflate(mResourceManager.getLayoutId("fw_fragment_remote_menu_gridview"),
            container, false);
        gridView = (GridView) root.findViewById(mResourceManager.getId("gv_remotemenu"));
        // With no flat list, all grouped menus are merged into one; the order follows HashMap key
        // iteration, which is not defined.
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
            // The activity is cast to RemoteMenuBaseActivity, so the host must be one.
            adapter = new RemoteMenuGridViewAdapter((RemoteMenuBaseActivity) mAct,
                mMenuList);
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    // The field is read at tap time, so after updateMenus a position indexes into
                    // the new list, which must match what the adapter shows.
                    RemoteMenu menu = (RemoteMenu) mMenuList.get(position);
                    if (mListener != null) {
                        mListener.onMenuClick(menu);
                    } else {
                        jump(menu);
                    }
                }
            });
            adapter.notifyDataSetChanged();
        }

        return root;
    }

    @Override
    protected void initData() {

    }

    @Override
    public void updateMenus(List<RemoteMenu> menuList) {
        // The new list replaces the old one; before the view exists the adapter is null and only
        // the field changes.
        mMenuList = menuList;
        if (adapter != null) {
            adapter.updateData(mMenuList);
        }
    }

    @Override
    public void updateAdapter() {
        // The adapter is only created in initView, so this needs the view built first.
        adapter.updateData(mMenuList);
    }

    @Override
    public void updateMenus(Map<String, List<RemoteMenu>> menuGroup) {

    }
}
