/*
 * Builds and caches the Retrofit instance that the API singletons share, and creates one-off
 * clients for downloads. getBaseRetrofit builds it on first use from NetUrlHelper's host, with
 * Gson parsing, RxJava observables, a 60-second connect and read timeout and a chain of request
 * interceptors, then returns the cached instance. getDownloadRetrofit and download build a new
 * OkHttpClient per call with the timeouts and the params interceptor, plus a progress interceptor
 * for the Retrofit variant.
 */
package com.obnoza.client.net.retrofit;

import com.obnoza.client.net.retrofit.download.DownloadInterceptor;
import com.obnoza.client.net.retrofit.download.IDownloadProgressListener;
import com.obnoza.client.net.retrofit.interceptors.BaseUrlReIntercept;
import com.obnoza.client.net.retrofit.interceptors.HttpLogIcptor;
import com.obnoza.client.net.retrofit.interceptors.ParamsOperateIcptor;
import com.obnoza.client.net.retrofit.interceptors.ServiceUrlReIntercept;
import com.obnoza.client.net.retrofit.interceptors.TokenInterceptor;
import com.obnoza.client.utils.BuildTypeUtil;

import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * 1，定义基础retrofit配置
 * 2，返回基础retrofit实例
 */
public class RetrofitHelper {
    //定义一级接口
    private Retrofit mBaseRetrofit;

    //单例模式
    private static RetrofitHelper mInstance = null;

    //单例模式
    public static RetrofitHelper getIns() {
        if (mInstance == null) {
            synchronized (RetrofitHelper.class) {
                if (mInstance == null) {
                    mInstance = new RetrofitHelper();
                }
            }
        }
        return mInstance;
    }


    //设置超时等级
    private final int TIME_OUT = 60;


    //构造基础网络配置
    public Retrofit getBaseRetrofit() {
        // Built only once, so the host is chosen by the build type at the first call and not
        // re-read later.
        if (mBaseRetrofit == null) {
            String baseUrl = NetUrlHelper.getIns().getBaseUrl();
            mBaseRetrofit = initBaseRetrofit(baseUrl);
        }
        return mBaseRetrofit;
    }

    /**
     * 定义基础配置，首先传入baseUrl
     */
    private Retrofit initBaseRetrofit(String netUrl) {
        //初始化okhttpbuild
        OkHttpClient.Builder okHttpBuild = initBaseOkHttpBuild();
        //有了okhttpbuild
        OkHttpClient okHttpClient = okHttpBuild.build();

        Retrofit.Builder retrofitBuilder;
        retrofitBuilder = new Retrofit.Builder();

        // The Rx adapter lets interfaces return Observable; Gson turns JSON bodies into the
        // declared bean types.
        retrofitBuilder.baseUrl(netUrl)
                .client(okHttpClient)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create());

        Retrofit retrofit = retrofitBuilder.build();
        return retrofit;
    }

    /**
     * 获取一个okhttpbuild并且配置好，方便直接构造retrofit
     */
    private OkHttpClient.Builder initBaseOkHttpBuild() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.readTimeout(TIME_OUT, TimeUnit.SECONDS)
                .connectTimeout(TIME_OUT, TimeUnit.SECONDS);   //设置读取流到缓存的和timeout时长

        //设置没有基础路径的路径增加基础路径的拦截器
        BaseUrlReIntercept baseUrlReIntercept = new BaseUrlReIntercept();
        //设置服务地址的拦截器
        ServiceUrlReIntercept serviceUrlReIntercept = new ServiceUrlReIntercept();

        //设置params参数的拦截器
        ParamsOperateIcptor paramsOperateIcptor = new ParamsOperateIcptor();

        // Application interceptors run in the order added, so params are handled first, then the
        // service and base URL rewrites, then the token.
        builder.addInterceptor(paramsOperateIcptor);
        builder.addInterceptor(serviceUrlReIntercept);
        builder.addInterceptor(baseUrlReIntercept);
        builder.addInterceptor(new TokenInterceptor());

        // The logger is added last, so in debug builds it sees the request after all the other
        // interceptors have changed it.
        if (BuildTypeUtil.isDebug()) {
            HttpLogIcptor httpLogIcptor = new HttpLogIcptor();
            builder.addInterceptor(httpLogIcptor);
        }
        return builder;
    }

    /**
     * Each call builds a new client and Retrofit without the URL rewrite and token interceptors,
     * so requests made through it skip those steps.
     */
    public Retrofit getDownloadRetrofit(IDownloadProgressListener listener) {
        String baseUrl = NetUrlHelper.getIns().getBaseUrl();
        //初始化okhttpbuild
        OkHttpClient.Builder okHttpBuild = initOkHttpBuild();

        ParamsOperateIcptor icptor = new ParamsOperateIcptor();
        //设置params参数的拦截器
        okHttpBuild.addInterceptor(icptor);


        //有了okhttpbuild
        DownloadInterceptor downloadInterceptor = new DownloadInterceptor(listener);
        // Added after the params interceptor, so it runs second in the chain.
        okHttpBuild.addInterceptor(downloadInterceptor);
        //有了okhttpbuild
        OkHttpClient okHttpClient = okHttpBuild.build();

        Retrofit.Builder retrofitBuilder;
        retrofitBuilder = new Retrofit.Builder();

        retrofitBuilder.baseUrl(baseUrl)
                .client(okHttpClient)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create());

        Retrofit retrofit = retrofitBuilder.build();
        return retrofit;
    }


    /**
     * Plain OkHttp request with no Retrofit and no base URL, so path has to be a full absolute
     * URL; the callback is invoked on an OkHttp background thread, not the main thread.
     */
    public void download(String path, Callback callback) {
        //初始化okhttpbuild
        OkHttpClient.Builder okHttpBuild = initOkHttpBuild();

        ParamsOperateIcptor icptor = new ParamsOperateIcptor();
        //设置params参数的拦截器
        okHttpBuild.addInterceptor(icptor);

        OkHttpClient okHttpClient = okHttpBuild.build();
        // An unparsable path throws IllegalArgumentException here, before anything is enqueued.
        Request request = new Request.Builder().url(path).build();
        okHttpClient.newCall(request).enqueue(callback);
    }

    /**
     * 获取一个okhttpbuild并且配置好，方便直接构造retrofit
     */
    private OkHttpClient.Builder initOkHttpBuild() {
        // Used by both download methods: sets only the timeouts, with no interceptors.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.readTimeout(TIME_OUT, TimeUnit.SECONDS)
                .connectTimeout(TIME_OUT, TimeUnit.SECONDS);   //设置读取流到缓存的和timeout时长

        return builder;
    }


}
