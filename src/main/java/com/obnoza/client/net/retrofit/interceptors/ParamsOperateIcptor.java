/*
 * An OkHttp interceptor that adds a Cookie header with the access and refresh tokens whenever the
 * user manager holds login data, then passes the rebuilt request on.
 */
package com.obnoza.client.net.retrofit.interceptors;

import com.obnoza.client.bean.user.login.LoginData;
import com.obnoza.client.work.user.UserDataManager;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * desc: 可以对请求参数的一些操作，比如添加 token，公共参数的添加
 */
public class ParamsOperateIcptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Request.Builder builder = request.newBuilder();

        LoginData loginData = UserDataManager.getIns().getLoginData();
        // With no login data the request is rebuilt without the header and sent as is.
        if(loginData != null) {
            String cookieHeadValue = String.format("access_token=%s;refresh_token=%s", loginData.getAccess_token(), loginData.getRefresh_token());
            builder.addHeader("Cookie", cookieHeadValue);
        }

        Request modifyRequest = builder.build();
        return chain.proceed(modifyRequest);
    }
}
