/*
 * Chooses the server host for the Retrofit clients based on the build type.
 */
package com.obnoza.client.net.retrofit;

import com.obnoza.client.utils.BuildTypeUtil;

/**
 * 统计基础url
 */
public class NetUrlHelper {
    //单例模式
    private static NetUrlHelper mInstance = null;
    //单例模式
    public static NetUrlHelper getIns(){
        if(mInstance==null){
            synchronized (NetUrlHelper.class){
                if(mInstance==null){
                    mInstance = new NetUrlHelper();
                }
            }
        }
        return mInstance;
    }

    public String getBaseUrl(){
        // Debug builds use the test host, all other builds the production host; the choice is made
        // on each call.
        if(BuildTypeUtil.isDebug()){
            return "https://test-portal.example";
        }else{
            return "https://portal.example";
        }

    }
}
