/*
 * Holds the launch options for UniAppSDKManager.startApp(UniAppStartParam). The constructor takes
 * the activity and mini-program name. The page path and JSON args are optional setters, and
 * whether they are null or empty decides which SDK launch call is used.
 */
package com.obnoza.client.work.uniApp;

import android.support.v4.app.FragmentActivity;

import org.json.JSONObject;

/**
 * uniApp启动参数
 */
public class UniAppStartParam {
    private FragmentActivity mContext;
    private String mUniAppName;
    private String mPagePath;
    /**
     * Reaches the SDK only when mPagePath is also non-null.
     */
    private JSONObject mUniAppParamJObject;
    private String mUniAppParamStr;

    public UniAppStartParam(FragmentActivity context, String uniAppName) {
        this.mContext = context;
        this.mUniAppName = uniAppName;
    }

    public FragmentActivity getContext() {
        return mContext;
    }

    public void setContext(FragmentActivity context) {
        this.mContext = context;
    }

    public String getUniAppName() {
        return mUniAppName;
    }

    public void setUniAppName(String uniAppName) {
        this.mUniAppName = uniAppName;
    }

    public String getPagePath() {
        return mPagePath;
    }

    /**
     * A null path and an empty path do not behave the same when JSON args are set.
     */
    public void setPagePath(String pagePath) {
        this.mPagePath = pagePath;
    }

    public String getUniAppParamStr() {
        return mUniAppParamStr;
    }

    public void setUniAppParamStr(String uniAppParamStr) {
        this.mUniAppParamStr = uniAppParamStr;
    }

    public JSONObject getUniAppParamJObject() {
        return mUniAppParamJObject;
    }

    public void setUniAppParamJObject(JSONObject uniAppParamJObject) {
        this.mUniAppParamJObject = uniAppParamJObject;
    }
}
