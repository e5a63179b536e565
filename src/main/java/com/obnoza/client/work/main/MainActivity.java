/*
 * Hosts four tab fragments in one container and switches between them by hiding every fragment
 * except the selected one, so all four stay alive. The fragment fields, mCurShowFragt, mCurIndex
 * and the tab icon and text views are shared state that switchTab keeps in step: first the
 * fragment transaction, then the old tab's idle look, then the new tab's selected look. While
 * alive it is subscribed to the event bus, and on a login time-out event it opens the login screen
 * and closes itself.
 */
package com.obnoza.client.work.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnoza.client.R;
import com.obnoza.client.base.BaseActivity;
import com.obnoza.client.utils.EventUtil;
import com.obnoza.client.work.main.events.LoginTimeOutEvent;
import com.obnoza.client.work.main.tabHome.TabHomeFragt;
import com.obnoza.client.work.main.tabMine.TabMineFragt;
import com.obnoza.client.work.main.tabWaitDone.TabWaitDoneFragt;
import com.obnoza.client.work.main.tabWorkPlatform.TabWorkPlatformFragt;
import com.obnoza.client.work.uniApp.UniAppSDKManager;
import com.obnoza.client.work.user.login.LoginActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity {
    private static final String TAG = "MainActivity";

    @Override
    protected int getLayoutID() {
        return R.layout.activity_main;
    }

    @Override
    protected boolean isFullScreen() {
        return true;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        //事件监听注册
        EventUtil.register(this);

        //接收UniApp事件
        UniAppSDKManager.getIns().receiveUniAppEvent(this);

        // After recreation the fragment manager has already restored the tagged fragments, so they
        // are looked up by tag rather than made anew; adding fresh ones would stack a second set
        // in the container.
        boolean restored = savedInstanceState != null
                && getSupportFragmentManager().findFragmentByTag(TabHomeFragt.class.getSimpleName()) != null;
        if (restored) {
            mTabFragtFirst = getSupportFragmentManager().findFragmentByTag(TabHomeFragt.class.getSimpleName());
            mTabFragtSecond = getSupportFragmentManager().findFragmentByTag(TabWaitDoneFragt.class.getSimpleName());
            mTabFragtThird = getSupportFragmentManager().findFragmentByTag(TabWorkPlatformFragt.class.getSimpleName());
            mTabFragtFourth = getSupportFragmentManager().findFragmentByTag(TabMineFragt.class.getSimpleName());
        } else {
            mTabFragtFirst = TabHomeFragt.newInstance();
            mTabFragtSecond = TabWaitDoneFragt.newInstance();
            mTabFragtThird = TabWorkPlatformFragt.newInstance();
            mTabFragtFourth = TabMineFragt.newInstance();
        }

        // The third tab, the work platform, starts selected, which matches the initial mCurIndex
        // of INDEX_2.
        mCurShowFragt = mTabFragtThird;
        //默认选择中间页
        mTabIvThird.setBackgroundResource(R.drawable.home_page);
        mTabTvThird.setTextColor(getResources().getColor(R.color.c409EFF));

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Fragments are added only on a fresh start, each under its class's simple name, which is
        // the tag the restore branch looks them up by.
        if (!restored) {
            transaction.add(R.id.fl_main, mTabFragtFirst, TabHomeFragt.class.getSimpleName())
                    .add(R.id.fl_main, mTabFragtSecond, TabWaitDoneFragt.class.getSimpleName())
                    .add(R.id.fl_main, mTabFragtThird, TabWorkPlatformFragt.class.getSimpleName())
                    .add(R.id.fl_main, mTabFragtFourth, TabMineFragt.class.getSimpleName());
        }
        // Hiding all four and then showing the current one also resets any visibility that a
        // restored fragment carried over.
        transaction.hide(mTabFragtFirst)
                .hide(mTabFragtSecond)
                .hide(mTabFragtThird)
                .hide(mTabFragtFourth)
                .show(mCurShowFragt)
                .commit();

    }

    /**
     * Tab positions shared by onViewClick, switchTab and the two UI switches; 0 to 3 map to the
     * first to fourth tab.
     */
    private final int INDEX_0 = 0;
    private final int INDEX_1 = 1;
    private final int INDEX_2 = 2;
    private final int INDEX_3 = 3;

    /**
     * Must name the same tab that init shows, or the first tap on another tab would give the wrong
     * tab its idle look.
     */
    private int mCurIndex = INDEX_2;
    /**
     * The fragment now visible; switchToFragt hides it before showing the next one.
     */
    private Fragment mCurShowFragt;

    private Fragment mTabFragtFirst;//首页
    private Fragment mTabFragtSecond;//全部代办
    private Fragment mTabFragtThird;//工作平台
    private Fragment mTabFragtFourth;//我的

    ImageView mTabIvFirst;
    TextView mTabTvFirst;

    ImageView mTabIvSecond;
    TextView mTabTvSecond;

    ImageView mTabIvThird;
    TextView mTabTvThird;

    ImageView mTabIvFourth;
    TextView mTabTvFourth;

    /**
     * Maps the four tab container ids to positions 0 to 3; any other id does nothing.
     */
    public void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.ll_main_tab_first: {
                switchTab(INDEX_0);
                break;
            }

            case R.id.ll_main_tab_second: {
                switchTab(INDEX_1);
                break;
            }

            case R.id.ll_main_tab_third: {
                switchTab(INDEX_2);
                break;
            }

            case R.id.ll_main_tab_fourth: {
                switchTab(INDEX_3);
                break;
            }
        }
    }

    /**
     * switchToNormalUI needs the old index, so mCurIndex is updated last; for example, going from
     * tab 2 to tab 1 hides the work platform fragment, shows the to-do fragment, gives tab 2 its
     * idle look, highlights tab 1 and stores 1.
     */
    private void switchTab(int selectIndex) {
        // Tapping the tab already shown does nothing.
        if (mCurIndex == selectIndex) {
            return;
        }
        //切换fragt
        switchToFragt(selectIndex);
        //切换未选中状态
        switchToNormalUI(mCurIndex);
        //切换选中状态
        switchToSelectedUI(selectIndex);
        mCurIndex = selectIndex;
    }

    private void switchToFragt(int selectedIndex) {
        Fragment hideFragt = mCurShowFragt;
        Fragment showFragt = null;
        switch (selectedIndex) {
            case INDEX_0: {

                showFragt = mTabFragtFirst;
                break;
            }

            case INDEX_1: {
                showFragt = mTabFragtSecond;
                break;
            }

            case INDEX_2: {
                showFragt = mTabFragtThird;
                break;
            }

            case INDEX_3: {
                showFragt = mTabFragtFourth;
                break;
            }
        }

        // Only two fragments change visibility per switch; the other two stay hidden from earlier
        // transactions.
        getSupportFragmentManager().beginTransaction().hide(hideFragt).show(showFragt).commit();
        mCurShowFragt = showFragt;

    }

    /**
     * Gives the tab at index its unselected icon and the text colour c202A32.
     */
    private void switchToNormalUI(int index) {
        switch (index) {
            case INDEX_0: {
                mTabIvFirst.setBackgroundResource(R.drawable.ic_main_tab_normal_home);
                mTabTvFirst.setTextColor(getResources().getColor(R.color.c202A32));
                break;
            }
            case INDEX_1: {
                mTabIvSecond.setBackgroundResource(R.drawable.ic_main_tab_normal_wait_done);
                mTabTvSecond.setTextColor(getResources().getColor(R.color.c202A32));
                break;
            }

            case INDEX_2: {
                mTabIvThird.setBackgroundResource(R.drawable.home_page_no);
                mTabTvThird.setTextColor(getResources().getColor(R.color.c202A32));
                break;
            }

            case INDEX_3: {
                mTabIvFourth.setBackgroundResource(R.drawable.my);
                mTabTvFourth.setTextColor(getResources().getColor(R.color.c202A32));
                break;
            }
        }

    }

    /**
     * Gives the tab at index its selected icon and the text colour c409EFF, the same look that
     * init sets for the third tab.
     */
    private void switchToSelectedUI(int index) {
        switch (index) {
            case INDEX_0: {
                mTabIvFirst.setBackgroundResource(R.drawable.ic_main_tab_selected_home);
                mTabTvFirst.setTextColor(getResources().getColor(R.color.c409EFF));
                break;
            }
            case INDEX_1: {
                mTabIvSecond.setBackgroundResource(R.drawable.ic_main_tab_selected_wait_done);
                mTabTvSecond.setTextColor(getResources().getColor(R.color.c409EFF));
                break;
            }

            case INDEX_2: {
                mTabIvThird.setBackgroundResource(R.drawable.home_page);
                mTabTvThird.setTextColor(getResources().getColor(R.color.c409EFF));
                break;
            }

            case INDEX_3: {
                mTabIvFourth.setBackgroundResource(R.drawable.my_check);
                mTabTvFourth.setTextColor(getResources().getColor(R.color.c409EFF));
                break;
            }
        }

    }

    /**
     * Delivered on the main thread, so the activity can start the login screen and finish itself
     * right away.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginOutEvent(LoginTimeOutEvent event) {
        LoginActivity.show(this, true);
        finish();
    }

    /**
     * 界面销毁
     */
    @Override
    protected void onDestroy() {
        // Unregistering here stops the event bus from holding this activity and calling into it
        // after it is destroyed.
        super.onDestroy();
        //注销事件监听
        EventUtil.unRegister(this);
    }
}
