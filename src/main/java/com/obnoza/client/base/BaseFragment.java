package com.obnoza.client.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * Fragment 基类：加载布局、绑定控件，第一次显示时调用 lazyInit()
 */
public abstract class BaseFragment extends Fragment {

    private Unbinder mUnbinder;
    /**
     * Set once lazyInit has run for the current view, and reset when that view is destroyed.
     */
    private boolean mIsInited;

    protected abstract int getLayoutID();

    /** 第一次对用户可见时调用（控件已绑定） */
    protected abstract void lazyInit();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutID(), container, false);
        mUnbinder = ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A fragment added while hidden waits for onHiddenChanged(false) before lazyInit runs.
        if (!isHidden()) {
            tryLazyInit();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The view check skips a show that comes before onCreateView; onActivityCreated covers
        // that case.
        if (!hidden && getView() != null) {
            tryLazyInit();
        }
    }

    private void tryLazyInit() {
        if (!mIsInited) {
            mIsInited = true;
            lazyInit();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the flag lets a recreated view run lazyInit again, so it runs once per view,
        // not once per fragment.
        mIsInited = false;
        if (mUnbinder != null) {
            mUnbinder.unbind();
            mUnbinder = null;
        }
    }
}
