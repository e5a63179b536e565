/*
 * Registers the SM security provider with java.security.Security once, when this class first
 * loads.
 */
package com.landania.firefly.network.sm;

import cn.com.cfca.mobile.cmbcprovider.CFCASmProvider;

import java.security.Security;

public class Constants {

    public static final CFCASmProvider SM_PROVIDER = new CFCASmProvider();

    static {
        Security.addProvider(SM_PROVIDER);
    }

    /**
     * The body is empty because calling it only forces class loading, which runs the registration.
     */
    public static void init() {
        // do nothing
    }
}
