/*
 * Base fragment that builds its root view once and reuses it across view recreation, and reports
 * page visibility to UmsAgent. onCreateView calls initView and initData only while mRootView is
 * null; later calls return the cached root after detaching it from any old parent. Hidden changes,
 * resume, pause and user-visible hint changes each map to UmsAgent.onFragmentResume or onPause,
 * with exceptions logged rather than thrown.
 */
package com.landania.firefly.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.landania.firefly.gd.tmd.UmsAgent;
import com.landania.firefly.utils.CMBCLog;

public abstract class FwBaseFragment extends Fragment {

    private static final String TAG = "FwBaseFragment";
    protected Activity mAct;
    protected Context mContext;
    protected View mRootView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mAct = getActivity();
        // The application context is kept so it outlives the activity.
        mContext = mAct.getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // initView and initData run once per fragment instance; subclasses cannot rely on them
        // running again when the view is recreated.
        if (mRootView == null) {
            mRootView = initView(inflater, container, savedInstanceState);

            initData();
        }

        // A cached root can still sit in the container of an earlier view; Android refuses to add
        // a view that already has a parent, so it is detached first.
        ViewGroup vg = (ViewGroup) mRootView.getParent();
        if (vg != null) {
            vg.removeView(mRootView);
        }

        // Tags the root with this class's simple name under a fixed key.
        mRootView.setTag(-16777215, getClass().getSimpleName());

        return mRootView;
    }

    protected abstract View initView(LayoutInflater inflater,
                                     ViewGroup container, Bundle savedInstanceState);

    protected abstract void initData();


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        try{
            if (hidden) {
                UmsAgent.onPause(getContext());
            } else {
                UmsAgent.onFragmentResume(getContext(), getClass().getSimpleName());
            }
        }catch (Exception e){
            CMBCLog.e(TAG,e.getMessage(),e);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        try{
            // Only reports when visible, the same test onPause uses, so resume and pause reports
            // stay paired.
            if (!isHidden() && getUserVisibleHint()) {
                UmsAgent.onFragmentResume(getContext(), getClass().getSimpleName());
            }
        }catch (Exception e){
            CMBCLog.e(TAG,e.getMessage(),e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try{
            if (!isHidden() && getUserVisibleHint()) {
                UmsAgent.onPause(getContext());
            }
        }catch (Exception e){
            CMBCLog.e(TAG,e.getMessage(),e);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        try{
            // Only acts while resumed; before that, onResume and onPause do the reporting.
            if (isResumed()) {
                if (isVisibleToUser) {
                    UmsAgent.onFragmentResume(getContext(), getClass().getSimpleName());
                } else {
                    UmsAgent.onPause(getContext());
                }
            }
        }catch (Exception e){
            CMBCLog.e(TAG,e.getMessage(),e);
        }

    }

}
