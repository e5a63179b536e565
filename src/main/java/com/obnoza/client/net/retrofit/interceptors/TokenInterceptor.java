/*
 * An OkHttp interceptor that posts a LoginTimeOutEvent through EventUtil when a response has
 * status 401, and still returns that response to the caller.
 */
package com.obnoza.client.net.retrofit.interceptors;

import com.obnoza.client.utils.EventUtil;
import com.obnoza.client.work.main.events.LoginTimeOutEvent;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * desc: token添加、失效后的操作
 */
public class TokenInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        if (response.code() == 401) {
            EventUtil.post(new LoginTimeOutEvent());
        }
        return response;
    }
}
