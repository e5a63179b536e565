/*
 * Wraps a base client so each WebView load is checked against the plugin-manager whitelist when it
 * starts. For https pages it is also checked against a certificate test when it finishes. If a
 * check fails and the WebViewInterface does not claim the failure, the page is replaced with the
 * bundled security page. mLoadingFinished and mRedirect are set by shouldOverrideUrlLoading,
 * onPageStarted and onPageFinished, so that the certificate check runs only for the finish of the
 * last page in a redirect chain. Resource requests can be answered from local web content when
 * both AppConfigManager local-web flags are on. Most callbacks are also forwarded to the
 * WebViewInterface.
 */
package com.landania.firefly.webview.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.landania.firefly.AppConfigManager;
import com.landania.firefly.gd.tmd.UmsWebViewClient;
import com.landania.firefly.plugin.FwPluginManager;
import com.landania.firefly.utils.CMBCLog;

public class FfWebViewClient extends UmsWebViewClient {

    private final static String TAG = FfWebViewClient.class.getSimpleName();

    protected WebViewInterface mInterface;
    /**
     * Starts true, so a URL override before any page has loaded is not counted as a redirect. It
     * is cleared whenever a load starts or a URL is overridden, and set again in a full-progress
     * onPageFinished when no redirect is pending.
     */
    protected boolean mLoadingFinished = true;
    /**
     * Set when a URL override arrives while a load is unfinished. The next full-progress
     * onPageFinished consumes it: that call skips the checks and the base call, then resets it to
     * false.
     */
    protected boolean mRedirect = false;
    protected FfWebViewManager mWebViewManager;
    protected Context mContext;

    public FfWebViewClient(Context context, WebViewInterface webViewInterface) {
        mContext = context;

        // The interface and its manager are both required and checked here, because the whitelist
        // and certificate branches below call mInterface without a null check.
        if (webViewInterface == null)
            throw new RuntimeException("WebViewInterface is null!");

        mInterface = webViewInterface;
        mWebViewManager = mInterface.getWebViewManager();

        if (mWebViewManager == null)
            throw new RuntimeException("FfWebViewManager is null!");
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        mLoadingFinished = false;

        // The security page is exempt, so loading it as the replacement page does not go through
        // the whitelist again.
        if (!"file:///android_asset/page/web_security.html".equals(url)) {
            if (!FwPluginManager.getInstance(mContext).checkWhiteList(url)) {
                CMBCLog.e(TAG, "whitelist not passed ---> " + url);
                // When onCheckWhiteListError returns false, the load is stopped and replaced by
                // the security page; true leaves the original load running.
                if (!mInterface.onCheckWhiteListError(webView, url)) {
                    webView.stopLoading();
                    webView.loadUrl("file:///android_asset/page/web_security.html");
                }
            }
        }

        // The interface still gets onPageStarted for a rejected URL, after the replacement load
        // has been requested.
        if (mInterface != null) {
            mInterface.onPageStarted(webView, url, favicon);
        }
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        // Calls made while progress is below 100 end here, so neither the checks, the base call
        // nor the interface callback run for them.
        if (webView == null || webView.getProgress() != 100) {
            return;
        }
        // Example: a page A overridden to B while A is loading sets mRedirect. A's finish then
        // takes the else branch and clears it, and B's finish sets mLoadingFinished and runs the
        // checks.
        if (!mRedirect) {
            mLoadingFinished = true;
        }

        if (mLoadingFinished && !mRedirect) {
            if (!"file:///android_asset/page/web_security.html".equals(url)) {
                SslCertificate certificate = webView.getCertificate();
                String realUrl = webView.getUrl();
                // The certificate test uses the WebView's current URL rather than the callback's
                // url, and applies only when that URL starts with https in any letter case.
                if (realUrl != null && realUrl.toLowerCase().startsWith("https")) {
                    final boolean res = FwPluginManager.getInstance(mContext).checkSSLCertificate(realUrl, certificate);
                    CMBCLog.d(TAG, "checkSSLCertificate : " + res);
                    if (!res) {
                        // Same rule as the whitelist: false stops the load and shows the security
                        // page, true keeps the page.
                        if (!mInterface.onCheckSslError(webView, realUrl)) {
                            webView.stopLoading();
                            webView.loadUrl("file:///android_asset/page/web_security.html");
                        }
                    }
                }
            }

            super.onPageFinished(webView, url);
        } else {
            mRedirect = false;
        }

        if (mInterface != null) {
            mInterface.onPageFinished(webView, url);
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view,
                                                      WebResourceRequest request) {
        WebResourceResponse response = null;
        // Only above API 21, and only with both local-web flags on, is a local response looked up;
        // a null return lets the WebView fetch the resource itself.
        if (Build.VERSION.SDK_INT > 21 && null != request) {
            Uri uri = request.getUrl();
            if (null != uri) {
                String url = uri.toString();

                if (AppConfigManager.sIsUseLocalWeb && AppConfigManager.sIsComponentUseLocalWeb) {
                    response = FwPluginManager.getInstance(mContext).transferWebResource(url);
                }
            }
        }
        if (mInterface != null) {
            // The interface hook returns nothing, so it is only notified and cannot replace the
            // response chosen above.
            mInterface.shouldInterceptRequest(view, request);
        }
        return response;
    }


    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        WebResourceResponse response = null;

        // Legacy string overload: the same local-web rule, without the API level test.
        if (AppConfigManager.sIsUseLocalWeb && AppConfigManager.sIsComponentUseLocalWeb) {
            response = FwPluginManager.getInstance(mContext).transferWebResource(url);
        }

        if (mInterface != null) {
            mInterface.shouldInterceptRequest(view, url);
        }

        return response;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only main-frame failures reach the interface; errors for subresources are dropped here.
        if (request != null && request.isForMainFrame()) {
            if (mInterface != null)
                mInterface.onReceivedError(view, request, error);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (mInterface != null) {
            mInterface.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // The SslErrorHandler is passed on without being called, so proceeding or cancelling is
        // left to the interface implementation.
        if (mInterface != null) {
            mInterface.onReceivedSslError(view, handler, error);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // An override during an unfinished load marks the next onPageFinished as a redirect hop
        // rather than a finished page.
        if (!mLoadingFinished) {
            mRedirect = true;
        }

        mLoadingFinished = false;

        // With an interface present, its boolean tells the WebView whether to skip loading the URL
        // itself.
        return mInterface != null ? mInterface.shouldOverrideUrlLoading(view, url) : super.shouldOverrideUrlLoading(view, url);
    }
}
