/*
 * Builds and caches two OkHttpClient instances: a default one and one using a "GMTLS" SSLContext
 * from Constants.SM_PROVIDER. Each build combines the plugin DNS, fixed timeouts, a connection
 * pool, platform hostname verification, and a header interceptor followed by plugin and NetClient
 * interceptors. It also adds an SSL context backed by SecureX509TrustManager and an FfCookieJar.
 * The cookie helpers delegate to the most recently assigned jar. clean() drops the cached default
 * client so the next makeOkHttpClient call rebuilds it. error() fans out to the registered
 * HttpsCallbacks.
 */
package com.landania.firefly.network;

import android.content.Context;

import com.landania.firefly.network.sm.Constants;
import com.landania.firefly.utils.CMBCLog;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.Cookie;
import okhttp3.Dns;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

public class OkHttpClientFactory {
    //连接超时设置
    private static final int DEFAULT_CONNECTION_TIMEOUT = 15;
    //写超时设置
    private static final int DEFAULT_WRITE_TIMEOUT = 180;
    //读超时设置
    private static final int DEFAULT_READ_TIMEOUT = 180;
    /**
     * This value is passed with TimeUnit.SECONDS, so idle connections are kept for 25 seconds.
     */
    private static final int KEEP_ALIVE_DURATION_MILSECS = 25;

    private List<HttpsCallback> callbacks;
    private FfCookieJar mCookieJar;
    private Context mContext;

    /**
     * When true, the next build creates a new cookie jar. clean(false) sets it to false, so a
     * rebuild keeps the existing jar and its cookies.
     */
    private boolean clearCookies = true;

    private OkHttpClientFactory(Context context) {
        this.callbacks = new ArrayList<>();
        // Only the application context is kept, so the long-lived singleton does not retain the
        // Context passed in.
        this.mContext = context.getApplicationContext();
    }

    private OkHttpClient mOkHttpClient = null;
    private OkHttpClient mSmOkHttpClient = null;
    // 安全SSL端口
    public static final int SSL_PORT = 443;

    private static final String TAG = "OkHttpClientFactory";

    private static volatile OkHttpClientFactory sInstance;

    /**
     * Returns null for a null context. The first non-null context creates the singleton, and
     * contexts passed later are ignored.
     */
    public static OkHttpClientFactory getInstance(Context context) {
        if (context == null) {
            return null;
        }
        if (sInstance == null) {
            synchronized (OkHttpClientFactory.class) {
                if (sInstance == null) {
                    sInstance = new OkHttpClientFactory(context);
                }
            }
        }
        return sInstance;
    }

    public synchronized OkHttpClient makeOkHttpClient() {
        return makeOkHttpClient(false);
    }

    /**
     * Each mode has its own cached client, returned as long as it exists. Building runs under the
     * instance lock, so concurrent first calls produce one client per mode.
     */
    public synchronized OkHttpClient makeOkHttpClient(boolean smMode) {
        if (smMode) {
            if (mSmOkHttpClient != null) {
                return mSmOkHttpClient;
            }
        } else {
            if (mOkHttpClient != null) {
                return mOkHttpClient;
            }
        }

        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
        // 设置自定义 Dns 解析
        Dns dns = NetworkPluginManager.getInstance().getDnsPlugin();
        // The DNS plugin is read at build time. A plugin registered after a client is built only
        // applies after clean() forces a rebuild, and clean() only does this for the default
        // client.
        if (dns != null) {
            okHttpClientBuilder.dns(dns);
        }

        //设置连接超时时间
        okHttpClientBuilder.connectTimeout(DEFAULT_CONNECTION_TIMEOUT, TimeUnit.SECONDS);
        // 设置读超时时间
        okHttpClientBuilder.readTimeout(DEFAULT_READ_TIMEOUT, TimeUnit.SECONDS);
        // 设置写超时时间
        okHttpClientBuilder.writeTimeout(DEFAULT_WRITE_TIMEOUT, TimeUnit.SECONDS);

        // 连接池
        ConnectionPool connectionPool = new ConnectionPool(20, KEEP_ALIVE_DURATION_MILSECS, TimeUnit.SECONDS);
        // Keeps up to 20 idle connections, each for KEEP_ALIVE_DURATION_MILSECS seconds.
        okHttpClientBuilder.connectionPool(connectionPool);

        HostnameVerifier hostnameVerifier = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                // Delegates each host check to the platform's default HttpsURLConnection verifier.
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        };
        okHttpClientBuilder.hostnameVerifier(hostnameVerifier);

        //设置header拦截器
        okHttpClientBuilder.addInterceptor(new HeaderInterceptor());
        //設置用户自定义拦截器
        List<Interceptor> userInterceptors = NetClient.getInterceptors();
        //添加三方injector，对外暴露接入方式；复制一份，避免重复构建时累加
        List<Interceptor> outerInterceptors = new ArrayList<>(NetworkPluginManager.getInstance().getInterceptors());

        // The resulting interceptor order is HeaderInterceptor, then plugin interceptors, then
        // NetClient interceptors. Adding to the copy keeps the plugin manager's stored list from
        // growing on every rebuild.
        if (userInterceptors != null && userInterceptors.size() > 0) {

            outerInterceptors.addAll(userInterceptors);
        }

        for (Interceptor interceptor : outerInterceptors) {
            okHttpClientBuilder.addInterceptor(interceptor);
        }

        //設置用户自定义网络层拦截器
        List<Interceptor> userNetworkInterceptors = NetClient.getNetworkInterceptors();
        // Network interceptors are combined the same way: plugin entries first, then NetClient
        // entries, in a copied list.
        List<Interceptor> outerNetworkInterceptors = new ArrayList<>(NetworkPluginManager.getInstance().getNetworkInterceptors());

        if (userNetworkInterceptors != null && userNetworkInterceptors.size() > 0) {
            outerNetworkInterceptors.addAll(userNetworkInterceptors);
        }

        for (Interceptor interceptor : outerNetworkInterceptors) {
            okHttpClientBuilder.addNetworkInterceptor(interceptor);
        }

        //添加校验证书
        SecureX509TrustManager trustManager = null;

        // If the SSLContext can't be created or initialized, the error is logged and the builder
        // keeps OkHttp's default SSL socket factory and trust manager.
        try {
            trustManager = new SecureX509TrustManager(mContext);

            SSLContext ctx;
            if (smMode) {
                ctx = SSLContext.getInstance("GMTLS", Constants.SM_PROVIDER);
            } else {
                ctx = SSLContext.getInstance("TLS");
            }
            // Null key managers mean no client certificate is offered, and the null SecureRandom
            // leaves the source of randomness to the provider's default.
            ctx.init(null, new TrustManager[]{trustManager}, null);
            okHttpClientBuilder.sslSocketFactory(ctx.getSocketFactory(), trustManager);
        } catch (NoSuchAlgorithmException e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        } catch (KeyManagementException e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        }

        //设置CookieJar
        if (clearCookies) {
            // Replacing the jar means the cookie helpers below act only on the newest build's jar.
            // A client built earlier keeps the jar it was given.
            mCookieJar = new FfCookieJar(mContext);
        } else {
            // With clearCookies false, an existing jar is reused, so cookies survive the rebuild.
            if (mCookieJar == null) {
                mCookieJar = new FfCookieJar(mContext);
            }
        }

        okHttpClientBuilder.cookieJar(mCookieJar);

        if (smMode) {
            mSmOkHttpClient = okHttpClientBuilder.build();
            return mSmOkHttpClient;
        } else {
            mOkHttpClient = okHttpClientBuilder.build();
            return mOkHttpClient;
        }
    }

    private boolean isCookieExpired(Cookie cookie) {
        //判断cookie是否已过期
        return cookie.expiresAt() < System.currentTimeMillis();
    }

    public synchronized void addCallback(HttpsCallback callback) {
        callbacks.add(callback);
    }

    public synchronized void removeCallback(HttpsCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * Package-private. Notifies every registered callback in registration order, under the same
     * lock as addCallback and removeCallback.
     */
    synchronized void error() {
        for (HttpsCallback h : callbacks) {
            h.error();
        }
    }


    /**
     * Returns an empty list until a client has been built, because the jar is only created during
     * makeOkHttpClient.
     */
    public List<Cookie> getCookies(String urlStr) {
        if (mCookieJar != null) {
            return mCookieJar.getCookies(urlStr);
        } else {
            return new ArrayList<>();
        }
    }

    public List<Cookie> getAllCookies() {
        if (mCookieJar != null) {
            return mCookieJar.getAllCookies();
        } else {
            return new ArrayList<>();
        }
    }

    public void cancelCallsWithTag(final Object tag) {
        // Only the default client's dispatcher is searched, so calls on the client built in smMode
        // are never cancelled here. Queued and running calls are matched by equals on their
        // request tag.
        if (tag == null || mOkHttpClient == null ) {
            return;
        }
        synchronized (OkHttpClientFactory.class) {
            for (Call call : mOkHttpClient.dispatcher().queuedCalls()) {
                if (tag.equals(call.request().tag())) {
                    call.cancel();
                }
            }

            for (Call call : mOkHttpClient.dispatcher().runningCalls()) {
                if (tag.equals(call.request().tag())) {
                    call.cancel();
                }
            }
        }
    }

    public void clean() {
        clean(true);
    }

    public void clean(boolean clean) {
        // Only the cached default client is discarded; mSmOkHttpClient stays cached. clean(true)
        // also empties the current jar, and clean(false) leaves it intact for reuse by the next
        // build.
        mOkHttpClient = null;
        clearCookies = clean;
        if (clean && mCookieJar != null) {
            mCookieJar.clearCookies();
        }
    }

    public void clearCookies() {
        if (mCookieJar != null) {
            mCookieJar.clearCookies();
        }
    }

    public void clearCookies(String urlStr) {
        if (mCookieJar != null) {
            mCookieJar.clearCookies(urlStr);
        }
    }

    /**
     * 添加cookie到当前的CookieJar
     */
    public void addCookies(List<Cookie> cookies) {
        if (mCookieJar != null) {
            mCookieJar.addCookies(cookies);
        }
    }

    public OkHttpClient getSmClient() {
        return makeOkHttpClient(true);
    }

    public OkHttpClient getInternationalClient() {
        return makeOkHttpClient(false);
    }

}
