package com.landania.firefly.webview.plugin;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import com.landania.firefly.utils.CMBCLog;

/**
 * 插件与页面之间的接口：给插件页面对象，代插件启动页面并把结果交回发起的插件
 */
public class WebPluginInterfaceImpl {
    private static final String TAG = WebPluginInterfaceImpl.class.getSimpleName();
    private final FragmentActivity mActivity;
    private Object mResultPlugin;
    private int mRequestCode = -1;

    public WebPluginInterfaceImpl(FragmentActivity activity) {
        mActivity = activity;
    }

    public FragmentActivity getActivity() {
        return mActivity;
    }

    /** 插件启动页面并等待结果（结果交给插件的 onActivityResult(int,int,Intent)） */
    public void startActivityForResult(Object plugin, Intent intent, int requestCode) {
        mResultPlugin = plugin;
        mActivity.startActivityForResult(intent, requestCode);
    }

    public void setActivityResultRequestCode(int requestCode) {
        mRequestCode = requestCode;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Object plugin = mResultPlugin;
        if (plugin == null || requestCode != mRequestCode) {
            return;
        }
        mResultPlugin = null;
        try {
            plugin.getClass().getMethod("onActivityResult", int.class, int.class, Intent.class)
                    .invoke(plugin, requestCode, resultCode, data);
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        }
    }
}
