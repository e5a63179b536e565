package com.landania.firefly.network;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.landania.firefly.AppConfigManager;
import com.landania.firefly.utils.CMBCLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

import org.greenrobot.eventbus.EventBus;

/**
 * OkHttp CookieJar that keeps cookies in memory, keyed by IdentifiableCookie. When
 * AppConfigManager.sIsUseNewCookieSyncStrategy is set, it also copies cookies to and from the
 * WebView CookieManager.
 */
public class FfCookieJar implements CookieJar {

    private static final String TAG = FfCookieJar.class.getSimpleName();
    private Context mContext;
    /**
     * 使用hashset，自动对cookie做重复校验
     */
    private Set<IdentifiableCookie> mCookieSet = new HashSet<>();

    public FfCookieJar(Context context) {
        mContext = context;
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        //解决cookie重复的问题
        for (IdentifiableCookie cookie : IdentifiableCookie.decorateAll(cookies)) {
            // Remove before add: HashSet.add keeps the existing equal element, so without the
            // remove the old value and expiry would stay.
            mCookieSet.remove(cookie);
            mCookieSet.add(cookie);
            //同步到webview中，保持一致
            syncCookiesToWebView(mContext, url, cookie);
        }
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        // A null url gives null, not an empty list.
        if (url == null) {
            return null;
        }
        //先从webview同步cookie
        syncCookieFromWebView(url);
        List<Cookie> validCookies = new ArrayList<Cookie>();

        Iterator<IdentifiableCookie> it = mCookieSet.iterator();
        while (it.hasNext()) {
            Cookie currentCookie = it.next().getCookie();
            // Expired cookies are dropped through the iterator while scanning, which avoids a
            // ConcurrentModificationException.
            if (isCookieExpired(currentCookie)) {
                it.remove();
            } else if (currentCookie.matches(url)) {
                validCookies.add(currentCookie);
            }
        }

        // The event is posted only when at least one cookie is sent.
        if (validCookies.size() > 0 && url.url() != null) {
            CMBCLog.d(TAG, "NetworkMessageEvent loadForRequest " + url.url());
            NetworkMessageEvent event = new NetworkMessageEvent();
            event.action = "request";
            event.msg = url.url().toString();
            event.type = "net";
            EventBus.getDefault().post(event);
        }
        return validCookies;
    }

    /**
     * 将okhttp cookie同步到webview
     * 使用单个cookie同步的方式
     *
     * @param context
     * @param httpUrl
     * @param identifiableCookie
     */
    private void syncCookiesToWebView(Context context, HttpUrl httpUrl, IdentifiableCookie identifiableCookie) {
        try {
            if (AppConfigManager.sIsUseNewCookieSyncStrategy && identifiableCookie != null && identifiableCookie.getCookie() != null && httpUrl != null) {
                CookieSyncManager.createInstance(context);
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptCookie(true);
                if (AppConfigManager.sIsPrintSyncCookieLog) {
                    CMBCLog.d(TAG, "设置cookie：" + httpUrl.host() + ":" + httpUrl.port() + " --- " + identifiableCookie.getCookie().toString());
                }
                // The WebView key is host and port joined by a colon, without scheme or path.
                cookieManager.setCookie(httpUrl.host() + ":" + httpUrl.port(), identifiableCookie.getCookie().toString());
                CookieSyncManager.getInstance().sync();
            }
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        }
    }

    public void syncCookieFromWebView(HttpUrl httpUrl) {
        try {
            if (AppConfigManager.sIsUseNewCookieSyncStrategy && httpUrl != null) {
                CookieManager cookieManager = CookieManager.getInstance();
                // getCookie returns every cookie for the URL as one string. Cookie.parse reads it
                // as a single Set-Cookie header, so the first name=value pair becomes the cookie
                // and the rest is read as attributes.
                String cookiesStr = cookieManager.getCookie(httpUrl.url().toString());
                if (!TextUtils.isEmpty(cookiesStr)) {
                    // Parsed against scheme, host and port only, so the cookie's domain comes from
                    // the host and the request path is not used.
                    HttpUrl cookieUrl = HttpUrl.parse(httpUrl.scheme() + "://" + httpUrl.host() + ":" + httpUrl.port());
                    if (cookieUrl != null) {
                        Cookie okhttpCookie = Cookie.parse(cookieUrl, cookiesStr);
                        IdentifiableCookie identifiableCookie = new IdentifiableCookie(okhttpCookie);
                        // An equal cookie already in the set is kept, so a WebView copy never
                        // replaces one stored from a response.
                        if (okhttpCookie != null && !mCookieSet.contains(identifiableCookie)) {
                            if (AppConfigManager.sIsPrintSyncCookieLog) {
                                CMBCLog.d(TAG, "webview取出cookie : " + cookiesStr);
                            }
                            mCookieSet.add(identifiableCookie);
                        }
                    }
                }
            }
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Cookie是否过期
     *
     * @param cookie
     * @return
     */
    private boolean isCookieExpired(Cookie cookie) {
        // Session cookies carry OkHttp's maximum expiry date, so they never count as expired here.
        return cookie.expiresAt() < System.currentTimeMillis();
    }

    /**
     * 清除全部cookie
     */
    public synchronized void clearCookies() {
        // Only this store is cleared. With sync on, WebView cookies can be merged back on the next
        // request.
        mCookieSet.clear();
    }

    /**
     * Returns a new list that includes cookies already expired.
     */
    public synchronized List<Cookie> getAllCookies() {
        List<Cookie> cookieList = new ArrayList<Cookie>();
        for (IdentifiableCookie identifiableCookie : mCookieSet) {
            cookieList.add(identifiableCookie.getCookie());
        }
        return cookieList;
    }

    /**
     * Unlike loadForRequest, expired cookies are neither skipped nor removed, and nothing is read
     * from the WebView.
     */
    public synchronized List<Cookie> getCookies(String url) {
        List<Cookie> cookieList = new ArrayList<>();
        try {
            if (!TextUtils.isEmpty(url)) {
                HttpUrl httpUrl = HttpUrl.parse(url);
                if (httpUrl != null) {
                    for (IdentifiableCookie identifiableCookie : mCookieSet) {
                        Cookie currentCookie = identifiableCookie.getCookie();
                        if (currentCookie != null && currentCookie.matches(httpUrl)) {
                            cookieList.add(currentCookie);
                        }
                    }
                }
            }
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        }
        return cookieList;
    }

    /**
     * 清除某个域名下面的cookie
     *
     * @param url
     */
    public void clearCookies(String url) {
        // Removes every stored cookie that would be sent to url. The WebView copy is untouched.
        if (mCookieSet != null && mCookieSet.size() > 0 && !TextUtils.isEmpty(url)) {
            HttpUrl httpUrl = HttpUrl.parse(url);
            if (httpUrl != null) {
                Iterator<IdentifiableCookie> iterator = mCookieSet.iterator();
                while (iterator.hasNext()) {
                    IdentifiableCookie identifiableCookie = iterator.next();
                    Cookie currentCookie = identifiableCookie.getCookie();
                    if (currentCookie != null && currentCookie.matches(httpUrl)) {
                        iterator.remove();
                    }
                }
            }
        }
    }

    /**
     * Adds all of the Cookie objects in the specified collection to this collection (optional operation). <br/>
     * @param cookies Cookies to be added
     */
    public synchronized void addCookies(List<Cookie> cookies) {
        // Duplicates replace stored cookies as in saveFromResponse, but nothing is copied to the
        // WebView.
        try {
            if (cookies != null) {
                for (IdentifiableCookie cookie : IdentifiableCookie.decorateAll(cookies)) {
                    mCookieSet.remove(cookie);
                    mCookieSet.add(cookie);
                }
            }
        } catch (Exception e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        }

    }
}
