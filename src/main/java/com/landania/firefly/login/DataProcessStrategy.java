/*
 * Contract for a reversible string transform, implemented by the two AES key strategies.
 */
package com.landania.firefly.login;

/**
 * @Des 请求、接口数据数据上送前数据加密和接口返回数据解密
 */
public interface DataProcessStrategy {
    String encryptData(String data) throws Exception;
    String decryptData(String data) throws Exception;
}
