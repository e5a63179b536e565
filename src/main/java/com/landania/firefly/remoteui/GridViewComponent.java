/*
 * Grid component that inflates a grid layout, turns the descriptor's menus into a RemoteMenu list
 * through RemoteUiManager, shows it with RemoteMenuGridViewAdapter and sends taps to RemoteUiJump.
 * The activity must be a RemoteMenuBaseActivity, because setup casts it when building the adapter,
 * and the descriptor must be set first or the grid stays empty.
 */
package com.landania.firefly.remoteui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.landania.firefly.R;
import com.landania.firefly.activity.RemoteMenuBaseActivity;
import com.landania.firefly.adapter.RemoteMenuGridViewAdapter;
import com.landania.firefly.view.ScrollGridView;

import java.util.List;

/**
 * 宫格的组件实现，如：微应用等
 */
public class GridViewComponent extends ComponentView {
    private static final String TAG = "GridViewComponent";
    private ScrollGridView gridView;
    private RemoteMenuGridViewAdapter adapter;
    private List<RemoteMenu> mMenuList;

    @Override
    public View setup(ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        // attachToRoot is false, so the returned view is detached and the caller
        // (DefaultSectionView) adds it; the layout params are then replaced with full width and
        // content height.
        viewGroup = (ViewGroup) inflater.inflate(R.layout.fw_component_gridview, viewGroup, false);
        viewGroup.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        gridView = (ScrollGridView) viewGroup.findViewById(R.id.fw_gv_remotemenu);
        if (mRemoteGroup != null) {
            // The list is kept in a field so the click listener below reads the same list that the
            // adapter shows.
            mMenuList = RemoteUiManager.getInstance(mActivity.getApplicationContext()).getMenuList(mRemoteGroup.menus);
            adapter = new RemoteMenuGridViewAdapter((RemoteMenuBaseActivity) mActivity, mMenuList);
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // Guards against a null list from RemoteUiManager and against a position past
                    // the end of the list captured at setup.
                    if (mMenuList != null && position < mMenuList.size()) {
                        RemoteMenu menu = mMenuList.get(position);
                        RemoteUiJump.jump(view.getContext(), menu);
                    }
                }
            });
            adapter.notifyDataSetChanged();
        }
        return viewGroup;
    }

    @Override
    public void refresh(Bundle message) {

    }
}
