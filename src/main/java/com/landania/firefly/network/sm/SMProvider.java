/*
 * Prepares the SM provider by passing it the application context and then triggering its one-time
 * registration through Constants.
 */
package com.landania.firefly.network.sm;

import android.content.Context;

import cn.com.cfca.mobile.cmbcprovider.CFCASmProvider;

public class SMProvider {

    public static void init(Context context) {
        // A null context is rejected before any setup.
        if (context == null) {
            throw new RuntimeException("context不能为空");
        }
        CFCASmProvider.initContext(context.getApplicationContext());
        Constants.init();
    }

    public static void setTrustTestChain(boolean trustTestChain) {
        CFCASmProvider.setTrustTestChain(trustTestChain);
    }
}
