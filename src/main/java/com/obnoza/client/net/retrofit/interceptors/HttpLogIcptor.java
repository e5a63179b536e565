/*
 * An OkHttp interceptor that logs each call to Logcat: method and URL, every request header, the
 * content type and UTF-8 text of any request body, the milliseconds spent in the rest of the
 * chain, and the UTF-8 text of the response body. It returns the response it received, so callers
 * see the same result as without it.
 */
package com.obnoza.client.net.retrofit.interceptors;

import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Set;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

/**
 * desc: 日志拦截器
 */
public class HttpLogIcptor implements Interceptor {
    private static final String TAG = "HttpLogIcptor";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        /**
         * 请求
         */
        Log.i(TAG, "--------------------------------------------------------->");
        Log.i(TAG, String.format("%s %s ", request.method(), request.url()));
        RequestBody requestBody = request.body();

        Headers headers = request.headers();
        Set<String> headSet = headers.names();
        Iterator iterator = headSet.iterator();
        while (iterator.hasNext()) {
            String name = (String) iterator.next();
            Log.i(TAG, "head " + name + "=" + headers.get(name));
        }

        if (requestBody != null) {
            MediaType mediaType = requestBody.contentType();
            Log.i(TAG, "mediaType = " + mediaType);
            Buffer buffer = new Buffer();
            // The body is written into a local Buffer only for logging, and the same request
            // object is then passed on.
            requestBody.writeTo(buffer);
            String paramsStr = buffer.readString(StandardCharsets.UTF_8);
            Log.i(TAG, String.format("params=%s", paramsStr));
        }


        // The timing covers everything after this interceptor, network call included; e.g. t1=1000
        // and t2=1250 logs time=250.
        long t1 = System.currentTimeMillis();

        Response response = chain.proceed(request);

        long t2 = System.currentTimeMillis();
        long time = t2 - t1;
        Log.i(TAG, String.format("time=%s", time));


        /**
         * 返回
         */
        ResponseBody responseBody = response.body();
        // Stays empty when the response has no body, and it is only used for the log line.
        String resultStr = "";
        if (responseBody != null) {
            BufferedSource source = responseBody.source();
            source.request(Long.MAX_VALUE);              //把整个响应体读入缓冲区
            Buffer buffer = source.buffer();
            //克隆buffer，否则会导致返回内容为空
            resultStr = buffer.clone().readString(StandardCharsets.UTF_8);
            Log.i(TAG, String.format("encodedPath=%s",request.url().encodedPath() ));
            Log.i(TAG, String.format("result=%s", resultStr));

        }
        return response;
    }
}
