package com.landania.firefly.activity;

import androidx.fragment.app.FragmentActivity;

import com.landania.firefly.analysis.BehavioralStatistics;

/**
 * 框架页面基类：页面显示/离开时做行为统计
 */
public class FwBaseActivity extends FragmentActivity {

    @Override
    protected void onResume() {
        super.onResume();
        BehavioralStatistics.onResume(this);
    }

    @Override
    protected void onPause() {
        // Statistics close the page before super.onPause, mirroring onResume, which opens it after
        // super.onResume.
        BehavioralStatistics.onPause(this);
        super.onPause();
    }
}
