// Stand-in for the DCloud uni-app SDK type: the splash view a host app gives for a starting mini-program.
package io.dcloud.feature.sdk.Interface;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public interface IDCUniMPAppSplashView {
    View getSplashView(Context context, String appid);

    void onCloseSplash(ViewGroup splashViewContainer);
}
