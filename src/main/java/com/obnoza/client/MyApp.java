/*
 * Keeps a static handle to the running Application. Once the callback passed to
 * UniAppSDKManager.initialize runs, it requests an OCR access token and publishes it in the static
 * token field.
 */
package com.obnoza.client;

import android.app.Application;

import com.baidu.ocr.sdk.OCR;
import com.baidu.ocr.sdk.OnResultListener;
import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;
import com.obnoza.client.work.uniApp.UniAppSDKManager;

public class MyApp extends Application {
    private static Application mApplication;
    public static String token;
    @Override
    public void onCreate() {
        super.onCreate();
        mApplication = this;

        // token stays null until this callback runs and the token request succeeds, and onError
        // records nothing.
        UniAppSDKManager.getIns().initialize(this, value -> OCR.getInstance(this).initAccessToken(new OnResultListener<AccessToken>() {
            @Override
            public void onResult(AccessToken result) {
                token = result.getAccessToken();
            }

            @Override
            public void onError(OCRError error) {

            }
        }, getApplicationContext()));
    }

    public static Application getApp() {
        return mApplication;
    }
}
