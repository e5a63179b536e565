package com.landania.firefly.network;

/**
 * 
 * <br>类描述: 证书请求响应接口
 * <br>功能详细描述: 
 * 
 */
public interface HttpsCallback{

    /**
     * Called when a certificate request fails; no cause is passed.
     */
    void error();
}
