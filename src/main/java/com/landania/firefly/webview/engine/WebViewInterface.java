/*
 * Callback contract that a page host implements, so FfWebViewClient and FfWebViewManager can hand
 * page, error, dialog and file-chooser events back to it. It also gives the client its manager
 * through getWebViewManager. Some methods steer behaviour rather than just observe:
 * shouldOverrideUrlLoading's result is returned to the WebView, and onCheckWhiteListError and
 * onCheckSslError decide whether the security page replaces the load.
 */
package com.landania.firefly.webview.engine;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.landania.firefly.view.TitleBarView;

/**
 * ##WebView的回调接口
 */
public interface WebViewInterface {

    Handler getHander();

    TitleBarView getTitleBar();

    boolean shouldOverrideUrlLoading(WebView view, String url);

    /**
     * Called after the client has chosen any local response; its void return cannot change that
     * response.
     */
    void shouldInterceptRequest(WebView view, WebResourceRequest request);

    @Deprecated
    void shouldInterceptRequest(WebView view, String url);

    void onProgressChanged(WebView view, int newProgress);

    boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                              WebChromeClient.FileChooserParams
                                      fileChooserParams);

    void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType,
                         String capture);

    void onPageStarted(WebView view, String url, Bitmap favicon);

    void onPageFinished(WebView view, String url);

    /**
     * Returning false makes FfWebViewClient stop the load and show the bundled security page; true
     * keeps the load. onCheckSslError follows the same rule.
     */
    boolean onCheckWhiteListError(WebView view, String url);

    boolean onCheckSslError(WebView view, String url);

    /**
     * FfWebViewClient calls this only for main-frame requests.
     */
    void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error);

    @Deprecated
    void onReceivedError(WebView view, int errorCode, String description, String failingUrl);

    void onReceivedTitle(WebView view, String title);

    /**
     * FfWebViewClient passes the handler on without calling it, so the implementation decides
     * whether to proceed or cancel.
     */
    void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error);

    boolean onJsConfirm(WebView view, String url, String message, JsResult result);

    boolean onJsAlert(WebView view, String url, String message, JsResult result);

    boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result);

    void webViewBack();

    void quit();

    /**
     * 获取webview 管理对象
     */
    FfWebViewManager getWebViewManager();

}
