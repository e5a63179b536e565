/*
 * Gives subclasses one creation sequence: optional edge-to-edge window setup, layout inflation,
 * view binding, wiring of a shared title bar's back action, optional event-bus registration, then
 * the subclass's own init. Subclasses supply the layout id and init, and may override the hooks
 * for full screen, event registration and the back handler.
 */
package com.obnoza.client.base;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import butterknife.ButterKnife;

import com.obnoza.client.R;
import com.obnoza.client.base.views.title.CommonTitleView;
import com.obnoza.client.base.views.title.ILeftTitleListener;
import com.obnoza.client.utils.EventUtil;

public abstract class BaseActivity extends AppCompatActivity {

    private CommonTitleView mCommonTitle ;

    protected abstract int getLayoutID();

    protected abstract void init(Bundle savedInstanceState);

    protected boolean isFullScreen(){
        return false;
    }

    /**
     * Read in both onCreate and onDestroy, so it must return the same value each time or
     * registration and unregistration will not pair up.
     */
    protected boolean isRegisterEvent(){
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Runs before setContentView, so the window is configured before the layout is inflated.
        if (isFullScreen()) {
            fullScreenConfig();
        }

        setContentView(getLayoutID());
        // Binding needs the views from setContentView. Subclasses' init runs afterwards, so bound
        // fields are ready there.
        ButterKnife.bind(this);

        initTitleConfig();
        if(isRegisterEvent()){
            EventUtil.register(this);
        }
        init(savedInstanceState);
    }



    //全屏配置，如果要沉浸式就在这里配置。
    private void fullScreenConfig(){

        // Below API 21 nothing changes. From 21 on, content is drawn under a transparent status
        // bar, and the stable layout flag keeps insets consistent.
        if (Build.VERSION.SDK_INT >= 21) {
            View decorView = getWindow().getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            //设置系统UI元素的可见性
            decorView.setSystemUiVisibility(option);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Window window = getWindow();
                //需要设置这个flag才能调用setStatusBarColor来设置状态栏颜色
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                //设置状态栏颜色
                window.setStatusBarColor(Color.TRANSPARENT);
            }
        }
    }

    //初始标题, 注意这里根据情况加进行初始化
    private void initTitleConfig(){

        mCommonTitle  = (CommonTitleView) findViewById(R.id.common_title);
        // Layouts without a view of id common_title skip this step, so no back handler is
        // installed.
        if(mCommonTitle!=null) {
            mCommonTitle.setOnLeftClickListener(initBackClick());
        }
    }

    //初始返回按钮事件，如果要改变可以重写
    protected ILeftTitleListener initBackClick(){
        return new ILeftTitleListener(){
            @Override
            public void onClick() {
                BaseActivity.this.finish();
            }
        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(isRegisterEvent()){
            EventUtil.unRegister(this);
        }
    }
}
