/*
 * Stand-in for CFCA's GM/T (SM2/SM3/SM4) security provider, which can't be had here. It is a java.security.Provider
 * that registers under its name and keeps what firefly's SMProvider hands it, but offers no "GMTLS" SSLContext:
 * SSLContext.getInstance("GMTLS", provider) fails with NoSuchAlgorithmException, so GM-TLS can't run here.
 */
package cn.com.cfca.mobile.cmbcprovider;

import android.content.Context;

import java.security.Provider;

public class CFCASmProvider extends Provider {
    private static Context sContext;
    private static boolean sTrustTestChain;

    public CFCASmProvider() {
        super("CFCA_SM", 1.0, "CFCA GM/T provider stand-in (no GMTLS)");
    }

    public static void initContext(Context context) {
        sContext = context;
    }

    public static void setTrustTestChain(boolean trustTestChain) {
        sTrustTestChain = trustTestChain;
    }

    public static boolean isTrustTestChain() {
        return sTrustTestChain;
    }
}
