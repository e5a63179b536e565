package com.landania.firefly.network;

import android.content.Context;

import java.util.List;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;

import org.json.JSONObject;

/**
 * <br>类描述:网络连接策略，包括参数拼装约束，错误码定义等
 * <br>功能详细描述:
 */
public interface NetClientStrategy {

    /**
     * <br>功能简述:生成遵循指定协议的请求的header
     * <br>功能详细描述:
     * <br>注意:
     */
    JSONObject genDataHeaders(Context context, String client_id);

    /**
     * <br>功能简述:生成遵循指定协议的HTTP 请求的内容体（包括头和body）
     * <br>功能详细描述:
     *
     * @param strParams body的内容，json形式
     *                  <br>注意:
     */
    JSONObject genParameters(Context context, String client_id, String strParams);

    /**
     * <br>功能简述:生成遵循指定协议的HTTP 请求的内容体（包括头和body）
     * <br>功能详细描述:
     *
     * @param obj body的内容，json形式
     *            <br>注意:
     */
    JSONObject genParameters(Context context, final String client_id, JSONObject obj);

    /**
     * <br>功能简述: 生成http的header
     * <br>功能详细描述:
     * <br>注意:
     */

    java.util.Map<String, String> genHttpHeaders();

    /**
     * Receives the security error text; the implementation decides which messages reach the user.
     */
    void onSecurityException(Context context, String errorMsg);

    /**
     * <br>功能简述: 错误代码是否需要回传至服务端
     * <br>功能详细描述:
     */
    boolean isNeedUploadError(int code);

    /**
     * Turns an already parsed JSON response into a TeslaResponseWithJson; the default strategy
     * does not use httpRequest.
     */
    TeslaResponseWithJson parseJsonResponseToJson(Request httpRequest, JSONObject jsonObject);


    /**
     * <br>功能简述: 判断响应代码的正误
     * <br>功能详细描述:
     *
     * @param code 响应代码
     * @param msg  响应代码对应的描述
     * @return true：响应结果是成功的
     */
    boolean checkResponseCode(int code, String msg);

    /**
     * Application-level interceptors here and network-level ones below; the default strategy
     * returns null for both.
     */
    List<Interceptor> getInterceptors();

    List<Interceptor> getNetworkInterceptors();
}
