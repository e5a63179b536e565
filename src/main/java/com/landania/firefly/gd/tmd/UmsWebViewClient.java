package com.landania.firefly.gd.tmd;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 统计网页访问的 WebViewClient：页面加载完成时上报该页
 */
public class UmsWebViewClient extends WebViewClient {

    /**
     * Reports every finished page URL after the default handling has run.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        UmsAgent.postWebPage(url, null);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets this WebView load every URL itself.
        return false;
    }
}
