package com.obnoza.client.net.retrofit.interceptors;

import com.obnoza.client.utils.sharedPreferences.SPUtil;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * desc: 设置没有基础路径的路径增加基础路径的拦截器：请求头 baseUrl:bd 的请求发往百度 AI 地址
 * （SP "BD_SERVICE_URL"，默认 https://aip.baidubce.com），没有 /rest/ 路径的补上 OCR 基础路径。
 */
public class BaseUrlReIntercept implements Interceptor {

    public static final String SP_KEY_BD_SERVICE_URL = "BD_SERVICE_URL";
    private static final String HEADER_BASE_URL = "baseUrl";
    private static final String BD_OCR_BASE_PATH = "/rest/2.0/ocr/v1";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // Only requests marked with the header "baseUrl: bd" are rerouted; all others pass through
        // unchanged.
        if (!"bd".equals(request.header(HEADER_BASE_URL))) {
            return chain.proceed(request);
        }
        HttpUrl bd = HttpUrl.parse(SPUtil.getString(SP_KEY_BD_SERVICE_URL, "https://aip.baidubce.com"));
        HttpUrl url = request.url();
        String path = url.encodedPath();
        // Example: "/accurate" becomes "/rest/2.0/ocr/v1/accurate"; a path already under /rest/ is
        // kept as it is.
        if (!path.startsWith("/rest/")) {
            path = BD_OCR_BASE_PATH + path;
        }
        // Only scheme, host, port and path change; the query string is kept.
        url = url.newBuilder().scheme(bd.scheme()).host(bd.host()).port(bd.port()).encodedPath(path).build();
        // The marker header is dropped so it is not sent on.
        return chain.proceed(request.newBuilder().removeHeader(HEADER_BASE_URL).url(url).build());
    }
}
