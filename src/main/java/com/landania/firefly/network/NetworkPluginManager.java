/*
 * A process-wide singleton that stores an optional Dns and two interceptor lists.
 * OkHttpClientFactory reads them each time it builds a client. Values set after a client is built
 * have no effect until that client is rebuilt. Its fields aren't synchronized.
 */
package com.landania.firefly.network;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Dns;
import okhttp3.Interceptor;

/**
 * 网络库接入管理
 * 三方如果需要接入 okhttp3.Dns ,或者okhttp3.Interceptor， 需要调用该类的方法
 *
 * 必须在 初始化 网络组件之前调用， 否则无效
 */
public class NetworkPluginManager {

    private Dns mDnsPlugin;

    private List<Interceptor> interceptors;

    private List<Interceptor> networkInterceptors;

    private static volatile NetworkPluginManager sInstance;

    private NetworkPluginManager() {
    }

    public static NetworkPluginManager getInstance() {
        if (sInstance == null) {
            synchronized (NetworkPluginManager.class) {
                if (sInstance == null) {
                    sInstance = new NetworkPluginManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * 设置自定义 dns 解析
     */
    public void setOkhttpDnsPlugin(Dns dnsPlugin) {
        this.mDnsPlugin = dnsPlugin;
    }

    public Dns getDnsPlugin() {
        return mDnsPlugin;
    }

    /**
     *
     * 普通应用拦截器（应用拦截器）
     * header 相关拦截器在框架里已经默认接入
     */
    public List<Interceptor> getInterceptors() {
        if (interceptors == null) {
            // When nothing has been set, each call returns a new empty list. Adding to that list
            // stores nothing, so setInterceptors must be used instead.
            return new ArrayList<>(1);
        }
        return interceptors;
    }

    /**
     * 添加拦截器
     */
    public void setInterceptors(List<Interceptor> interceptors) {
        // Replaces the whole list and keeps the caller's reference. The factory copies it before
        // adding NetClient interceptors, so the stored list doesn't grow across rebuilds.
        this.interceptors = interceptors;
    }

    /**
     * 网络层拦截器（网络拦截器）
     */
    public List<Interceptor> getNetworkInterceptors() {
        if (networkInterceptors == null) {
            return new ArrayList<>(1);
        }
        return networkInterceptors;
    }

    /**
     * 添加网络层拦截器
     */
    public void setNetworkInterceptors(List<Interceptor> networkInterceptors) {
        this.networkInterceptors = networkInterceptors;
    }

}
