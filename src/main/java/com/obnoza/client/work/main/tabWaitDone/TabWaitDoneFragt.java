/*
 * Supplies only a layout for its tab; lazyInit is empty, so nothing is loaded.
 */
package com.obnoza.client.work.main.tabWaitDone;

import android.os.Bundle;

import com.obnoza.client.R;
import com.obnoza.client.base.BaseFragment;

public class TabWaitDoneFragt extends BaseFragment {
    /**
     * Uses an empty argument bundle.
     */
    public static TabWaitDoneFragt newInstance() {
        Bundle args = new Bundle();
        TabWaitDoneFragt fragment = new TabWaitDoneFragt();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutID() {
        return R.layout.fragment_main_tab_wait_done;
    }

    @Override
    protected void lazyInit() {

    }
}
