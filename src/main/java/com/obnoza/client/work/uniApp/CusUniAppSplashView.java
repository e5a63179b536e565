/*
 * Gives the uni mini-program SDK a splash view that is a blank View, and does nothing when the SDK
 * closes the splash.
 */
package com.obnoza.client.work.uniApp;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import io.dcloud.feature.sdk.Interface.IDCUniMPAppSplashView;

public class CusUniAppSplashView implements IDCUniMPAppSplashView {

    @Override
    public View getSplashView(final Context context, String appid) {
        View view = new View(context);
        return view;
    }

    @Override
    public void onCloseSplash(ViewGroup splashViewContainer) {

    }
}
