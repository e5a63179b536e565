package com.obnoza.client.net.retrofit.interceptors;

import com.obnoza.client.net.retrofit.NetUrlHelper;
import com.obnoza.client.utils.sharedPreferences.SPUtil;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;

import okhttp3.Response;

/**
 * desc: 设置服务地址的拦截器：发往基础地址的请求改发到设置的服务地址（SP "SERVICE_URL"，默认 NetUrlHelper 的地址）
 */
public class ServiceUrlReIntercept implements Interceptor {

    public static final String SP_KEY_SERVICE_URL = "SERVICE_URL";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        HttpUrl base = HttpUrl.parse(NetUrlHelper.getIns().getBaseUrl());
        // Read on every request, so a newly saved address takes effect without rebuilding the
        // client.
        HttpUrl service = HttpUrl.parse(SPUtil.getString(SP_KEY_SERVICE_URL, NetUrlHelper.getIns().getBaseUrl()));
        HttpUrl url = request.url();
        // Matches on host alone; path and query stay, and other hosts pass unchanged. With nothing
        // saved, service equals base and the rewrite changes nothing.
        if (service != null && url.host().equals(base.host())) {
            url = url.newBuilder().scheme(service.scheme()).host(service.host()).port(service.port()).build();
            request = request.newBuilder().url(url).build();
        }
        return chain.proceed(request);
    }
}
