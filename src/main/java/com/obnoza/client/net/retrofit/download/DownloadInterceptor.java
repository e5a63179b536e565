/*
 * An OkHttp interceptor that lets the request proceed unchanged, then rebuilds the response with
 * its body wrapped in DownloadResponseBody, together with the progress listener given at
 * construction.
 */
package com.obnoza.client.net.retrofit.download;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * desc: 下载专用的拦截器
 */
public class DownloadInterceptor implements Interceptor {

    private static final String TAG = "DownloadInterceptor";

    private IDownloadProgressListener listener;

    public DownloadInterceptor(IDownloadProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Log.i(TAG, "intercept: 调用了前");
        Response originalResponse = chain.proceed(chain.request());
        Log.i(TAG, "intercept: 调用了");
        // newBuilder keeps the status and headers, so only the body is swapped, and this happens
        // after the rest of the chain has returned.
        return originalResponse.newBuilder()
                .body(new DownloadResponseBody(originalResponse.body(), listener))
                .build();
    }
}
