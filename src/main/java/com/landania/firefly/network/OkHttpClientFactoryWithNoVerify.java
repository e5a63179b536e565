/*
 * Builds and caches two OkHttp clients for the process: one on a standard "TLS" context and one on
 * a "GMTLS" context from the SM provider. Both get the same timeouts, pool, interceptors and
 * cookie jar setup. Neither checks host names, and the trust manager only raises
 * NetClient.sIsRunSsl when a server chain is presented. makeOkHttpClient builds each variant on
 * its first request and returns the cached one after that. clean drops the standard client so the
 * next call rebuilds it, while cookie access and tag-based cancellation go through the shared
 * mCookieJar and the standard client's dispatcher.
 */
package com.landania.firefly.network;

import android.content.Context;

import com.landania.firefly.network.sm.Constants;
import com.landania.firefly.utils.CMBCLog;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.Cookie;
import okhttp3.Dns;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

/**
 * 无证书验证的 OkHttpClientFactory
 */
public class OkHttpClientFactoryWithNoVerify {
    /**
     * Tag for the log lines written when the SSL context cannot be set up.
     */
    private static final String TAG = "OkHttpClientFactory";

    public static final int SSL_PORT = 443;
    /**
     * Connect timeout, in seconds.
     */
    private static final int DEFAULT_CONNECTION_TIMEOUT = 15;
    /**
     * Read and write timeouts are 180 seconds each, so long transfers are not cut off early.
     */
    private static final int DEFAULT_READ_TIMEOUT = 180;
    private static final int DEFAULT_WRITE_TIMEOUT = 180;
    /**
     * Passed with TimeUnit.SECONDS to the connection pool, so idle connections are evicted after
     * 25 seconds.
     */
    private static final int KEEP_ALIVE_DURATION_MILSECS = 25;
    /**
     * okhttp client 对象
     */
    private OkHttpClient mOkHttpClient = null;

    /**
     * 国密（SM）使用的 OkHttpClient 实例
     */
    private OkHttpClient mSmOkHttpClient = null;

    /**
     * Callbacks notified in insertion order by error(); each method that touches the list is
     * synchronized on this instance.
     */
    private List<HttpsCallback> callbacks = new ArrayList<>();
    /**
     * The jar handed to whichever client is built next; it is replaced on each build while
     * clearCookies is true.
     */
    private FfCookieJar mCookieJar;

    private Context mContext;
    /**
     * Starts true, so the first build always creates a fresh jar; clean(false) makes later builds
     * keep the existing jar.
     */
    private boolean clearCookies = true;

    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile OkHttpClientFactoryWithNoVerify sInstance;

    private OkHttpClientFactoryWithNoVerify(Context context) {
        // Keeps only the application context, so the singleton does not hold on to a shorter-lived
        // context.
        mContext = context.getApplicationContext();
    }

    public static OkHttpClientFactoryWithNoVerify getInstance(Context context) {
        // A null context returns null instead of creating the instance, so callers must check the
        // result; once the instance exists, later contexts are ignored.
        if (context == null) {
            return null;
        }
        if (sInstance == null) {
            synchronized (OkHttpClientFactory.class) {
                if (sInstance == null) {
                    sInstance = new OkHttpClientFactoryWithNoVerify(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Shorthand for the standard, non-SM client.
     */
    public synchronized OkHttpClient makeOkHttpClient() {
        return makeOkHttpClient(false);
    }

    /**
     * 获取或创建 OkHttpClient 实例
     *
     * @param isSMCert 是否是国密
     * @return okHttpClient
     */
    public synchronized OkHttpClient makeOkHttpClient(boolean isSMCert) {
        // Each variant has its own cache; the method is synchronized, so concurrent callers still
        // end up with one instance per variant.
        if (isSMCert) {
            if (mSmOkHttpClient != null) { //  mSmOkHttpClient 不为 null 表示已经初始化过了
                return mSmOkHttpClient;
            }
        } else if (mOkHttpClient != null) {
            return mOkHttpClient;
        }

        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
        // The DNS plugin is optional; without one, OkHttp's default resolver is used.
        Dns dnsPlugin = NetworkPluginManager.getInstance().getDnsPlugin();
        if (dnsPlugin != null) {
            clientBuilder.dns(dnsPlugin);
        }

        //设置超时
        clientBuilder.connectTimeout(DEFAULT_CONNECTION_TIMEOUT, TimeUnit.SECONDS);
        clientBuilder.readTimeout(DEFAULT_READ_TIMEOUT, TimeUnit.SECONDS);
        clientBuilder.writeTimeout(DEFAULT_WRITE_TIMEOUT, TimeUnit.SECONDS);
        // The pool keeps at most 20 idle connections.
        clientBuilder.connectionPool(new ConnectionPool(20, KEEP_ALIVE_DURATION_MILSECS, TimeUnit.SECONDS));

        //设置主机名校验（不校验）
        final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
            @Override
            public boolean verify(String s, SSLSession sslSession) {
                return true;
            }
        };

        clientBuilder.hostnameVerifier(hostnameVerifier);

        /**
         * 设置 COMMON HTTPS 的请求头
         */
        clientBuilder.addInterceptor(new HeaderInterceptor());
        //设置额外的拦截器
        List<Interceptor> globalIceptors = NetClient.getInterceptors();
        // Copies the plugin list so appending the globals leaves the plugin manager's list
        // untouched; for example, plugin [A] and global [B] give the chain HeaderInterceptor, A,
        // B.
        List<Interceptor> pluginInterceptors = new ArrayList<>(NetworkPluginManager.getInstance().getInterceptors());
        if (globalIceptors != null && globalIceptors.size() > 0) {
            pluginInterceptors.addAll(globalIceptors);
        }
        for (Interceptor interceptor : pluginInterceptors) {
            clientBuilder.addInterceptor(interceptor);
        }
        //设置额外的网络拦截器
        List<Interceptor> globalNetworkIceptors = NetClient.getNetworkInterceptors();
        // Same merge for network interceptors: plugin ones first, then NetClient's global ones.
        List<Interceptor> pluginNetworkInterceptors = new ArrayList<>(NetworkPluginManager.getInstance().getNetworkInterceptors());
        if (globalNetworkIceptors != null && globalNetworkIceptors.size() > 0) {
            pluginNetworkInterceptors.addAll(globalNetworkIceptors);
        }
        for (Interceptor networkInterceptor : pluginNetworkInterceptors) {
            clientBuilder.addNetworkInterceptor(networkInterceptor);
        }

        /**
         * 设置 HTTPS 证书等
         */
        try {
            SSLContext sslContext;
            if (isSMCert) {
                // If this algorithm cannot be obtained, the catch below only logs it, and the
                // client is built without a custom socket factory, so OkHttp's default TLS setup
                // applies.
                sslContext = SSLContext.getInstance("GMTLS", Constants.SM_PROVIDER);
            } else {
                sslContext = SSLContext.getInstance("TLS");
            }
            X509TrustManager trustManager = new X509TrustManager() {

                @Override
                public void checkClientTrusted(
                        X509Certificate[] chain,
                        String authType) throws CertificateException {
                }

                @Override
                public void checkServerTrusted(
                        X509Certificate[] chain,
                        String authType) throws CertificateException {
                    //跳过证书校验，直接设置 sIsRunSsl = true;
                    NetClient.sIsRunSsl = true;
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            // Null key managers mean no client certificate is offered; a null SecureRandom lets
            // the platform choose its default source.
            sslContext.init(null, new TrustManager[]{trustManager}, null);
            // OkHttp takes the trust manager together with the socket factory built from it.
            clientBuilder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
        } catch (NoSuchAlgorithmException e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        } catch (KeyManagementException e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        }

        // clearCookies true always starts a new jar; false reuses the current jar and creates one
        // only if none exists yet.
        if (clearCookies) {
            mCookieJar = new FfCookieJar(mContext);
        } else {
            if (null == mCookieJar) {
                mCookieJar = new FfCookieJar(mContext);
            }
        }
        // Each client keeps the jar current at its build time, so after a rebuild with
        // clearCookies true, getCookies and the other cookie methods reach only the newest jar.
        clientBuilder.cookieJar(mCookieJar);
        if (isSMCert) {
            mSmOkHttpClient = clientBuilder.build();
            return mSmOkHttpClient;
        } else {
            mOkHttpClient = clientBuilder.build();
            return mOkHttpClient;
        }
    }

    /**
     * 添加当前 Request 的回调
     */
    public synchronized void addCallback(HttpsCallback callback) {
        // Duplicates are allowed; removeCallback drops only the first matching entry.
        this.callbacks.add(callback);
    }

    /**
     * 移除当前 Request 的回调
     */
    public synchronized void removeCallback(HttpsCallback callback) {
        this.callbacks.remove(callback);
    }

    /**
     * 通知所有已注册的回调发生错误
     */
    synchronized void error() {
        // Runs under the instance lock, so callbacks cannot be added or removed by other threads
        // during notification.
        for (HttpsCallback callback : this.callbacks) {
            callback.error();
        }
    }

    /**
     * Before any client has been built there is no jar, and a new empty list is returned.
     */
    public List<Cookie> getCookies(String url) {
        if (null != mCookieJar) {
            return mCookieJar.getCookies(url);
        }
        return new ArrayList<Cookie>();
    }

    public List<Cookie> getAllCookies() {
        if (null != mCookieJar) {
            return mCookieJar.getAllCookies();
        }
        return new ArrayList<Cookie>();
    }

    /**
     * 取消带有指定标记的网络请求
     *
     * @param tag 标记
     */
    public void cancelCallsWithTag(Object tag) {
        // Only the standard client's dispatcher is searched, and nothing happens until that client
        // has been built.
        if (null == tag || null == mOkHttpClient) {
            return;
        }
        synchronized (OkHttpClientFactory.class) {
            for (Call call : mOkHttpClient.dispatcher().queuedCalls()) {
                // tag.equals is called on the given tag, so calls whose request tag is null never
                // match.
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
        this.clean(true);
    }

    /**
     * Only the standard client is dropped; a cached SM client stays in place. The flag also
     * decides the next build: true wipes the current jar now and makes a new one on rebuild, while
     * false keeps the jar for reuse.
     */
    public void clean(boolean isClean) {
        mOkHttpClient = null;
        clearCookies = isClean;
        if (clearCookies) {
            if (null != mCookieJar) {
                mCookieJar.clearCookies();
            }
        }
    }

    /**
     * Clears cookies without dropping any cached client.
     */
    public void clearCookies() {
        if (null != mCookieJar) {
            mCookieJar.clearCookies();
        }
    }

    public void clearCookies(String url) {
        if (null != mCookieJar) {
            mCookieJar.clearCookies(url);
        }
    }

    public void addCookies(List<Cookie> cookies) {
        if (null != mCookieJar) {
            mCookieJar.addCookies(cookies);
        }
    }

    /**
     * Builds the SM client on first use and returns the cached one afterwards.
     */
    public OkHttpClient getSmClient() {
        return makeOkHttpClient(true);
    }

    public OkHttpClient getInternationalClient() {
        return makeOkHttpClient(false);
    }
}
