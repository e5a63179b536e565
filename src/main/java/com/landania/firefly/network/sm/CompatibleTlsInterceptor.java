/*
 * Routes each request either through the normal interceptor chain or through a separate fallback
 * client, choosing by host and port. When an HTTPS call on one path fails with a handshake or
 * socket error, the same request is retried once on the other path. If that retry succeeds, the
 * choice is recorded in a shared concurrent map, so later requests to that host:port go straight
 * to the path that worked. An error on the retry, and any other I/O error, propagates to the
 * caller.
 */
package com.landania.firefly.network.sm;

import java.io.IOException;
import java.net.SocketException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 用于兼容TLS协议的拦截器
 * HTTPS请求出现SSL握手异常或Socket异常时，改用备用客户端重试
 * 按host:port记录应使用哪个客户端，后续请求直接使用记录的客户端
 */
public class CompatibleTlsInterceptor implements Interceptor {

    /**
     * Keyed by host:port: true means use the fallback client, while false or absent means use the
     * chain. It is a concurrent map because intercept can run on several call threads at once.
     */
    private final Map<String, Boolean> cache = new ConcurrentHashMap<>();

    private final OkHttpClient backupClient;

    public CompatibleTlsInterceptor() {
        // With no argument, a default-configured OkHttpClient serves as the fallback.
        backupClient = new OkHttpClient();
    }

    public CompatibleTlsInterceptor(OkHttpClient backupClient) {
        this.backupClient = backupClient;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (shouldInterceptByBackupClient(request)) {
            try {
                // The fallback client runs the request outside this chain, so the chain's later
                // interceptors are not applied to it.
                return backupClient.newCall(request).execute();
            } catch (IOException e) {
                if (mayBeSslProtocolError(request, e)) {
                    Response response = chain.proceed(request);
                    // This is recorded only after the chain retry returns, so a retry that throws
                    // leaves the entry at true.
                    setShouldInterceptByBackupClient(request, false);
                    return response;
                } else {
                    throw e;
                }
            }
        } else {
            try {
                return chain.proceed(request);
            } catch (IOException e) {
                if (mayBeSslProtocolError(request, e)) {
                    Response response = backupClient.newCall(request).execute();
                    // As above, a fallback retry that throws leaves the entry unchanged.
                    setShouldInterceptByBackupClient(request, true);
                    return response;
                } else {
                    throw e;
                }
            }
        }
    }

    private String getKey(Request request) {
        HttpUrl url = request.url();
        return url.host() + ":" + url.port();
    }

    private boolean shouldInterceptByBackupClient(Request request) {
        String key = getKey(request);
        return Boolean.TRUE.equals(cache.get(key));
    }

    private void setShouldInterceptByBackupClient(Request request, boolean shouldIntercept) {
        String key = getKey(request);
        cache.put(key, shouldIntercept);
    }

    private boolean mayBeSslProtocolError(Request request, IOException e) {
        if (!request.isHttps()) {
            return false;
        }

        // SocketException is accepted as well as handshake failures, so any socket error on HTTPS
        // triggers the one retry.
        return e instanceof SSLHandshakeException || e instanceof SocketException;
    }
}
