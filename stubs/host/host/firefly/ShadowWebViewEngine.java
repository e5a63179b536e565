/*
 * Stand-in for the WebView's engine (Chromium can't run on a JVM): a Robolectric shadow of android.webkit.WebView,
 * listed in robolectric.properties, built on Robolectric's ShadowWebView (settings, JS interfaces, history).
 * loadUrl() loads the page the way the engine calls its clients: onPageStarted, shouldInterceptRequest (an answer
 * from there is the page), else the page itself (file:///android_asset/, file://, or http(s) on this machine only;
 * any other host fails as a failed DNS lookup), onReceivedError for a failed main frame, then onReceivedTitle (the
 * page's <title>), progress 100 and onPageFinished. stopLoading() or a new loadUrl() during a callback cancels the
 * load. goBack() reloads the previous page. No JavaScript runs: what a page's script would do is done by the caller
 * through clickLink / alert / confirm / chooseFile / the JS interfaces, and evaluated script is only recorded.
 * ShadowFileChooserParams gives the engine's reading of a file chooser's result (the picked URIs).
 */
package host.firefly;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(WebView.class)
public class ShadowWebViewEngine extends ShadowWebView {
    private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    @RealObject
    private WebView real;
    private int progress;
    private int generation;
    private String page = "";

    public static ShadowWebViewEngine of(WebView webView) {
        return (ShadowWebViewEngine) Shadow.extract(webView);
    }

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        // The extra headers are recorded but never sent by fetch, unlike the real WebView, which
        // adds them to the request.
        super.loadUrl(url, headers);
        // A javascript: URL is only recorded by ShadowWebView and no script runs, unlike the real
        // WebView, which evaluates it in the page.
        if (url != null && !url.startsWith("javascript:")) {
            int load = ++generation;
            new Handler(Looper.getMainLooper()).post(() -> load(url, load, true));
        }
    }

    @Implementation
    @Override
    protected void goBack() {
        String before = getUrl();
        super.goBack();
        if (!String.valueOf(before).equals(getUrl())) {
            int load = ++generation;
            String url = getUrl();
            new Handler(Looper.getMainLooper()).post(() -> load(url, load, false));
        }
    }

    @Implementation
    protected void stopLoading() {
        generation++;
    }

    @Implementation
    protected int getProgress() {
        return progress;
    }

    /** The text of the page shown now. */
    public String getPage() {
        return page;
    }

    /** A tap on a link: the client may take the URL (shouldOverrideUrlLoading), else the page loads it. */
    public void clickLink(String url) {
        WebViewClient client = getWebViewClient();
        if (client == null || !client.shouldOverrideUrlLoading(real, new Request(url))) {
            real.loadUrl(url);
        }
    }

    /** The page's script calls alert(message); the returned result is confirmed once the dialog is answered. */
    public JsResult alert(String message) {
        JsResult result = new JsResult(r -> { });
        WebChromeClient chrome = getWebChromeClient();
        if (chrome == null || !chrome.onJsAlert(real, getUrl(), message, result)) {
            result.confirm();
        }
        return result;
    }

    /** The page's script calls confirm(message): getResult() of the returned result is the user's choice. */
    public JsResult confirm(String message) {
        JsResult result = new JsResult(r -> { });
        WebChromeClient chrome = getWebChromeClient();
        if (chrome == null || !chrome.onJsConfirm(real, getUrl(), message, result)) {
            result.cancel();
        }
        return result;
    }

    /** A tap on {@code <input type=file accept=...>}: the chrome client opens a chooser and answers the callback. */
    public boolean chooseFile(String acceptType, ValueCallback<Uri[]> callback) {
        WebChromeClient chrome = getWebChromeClient();
        return chrome != null && chrome.onShowFileChooser(real, callback, new WebChromeClient.FileChooserParams() {
            public int getMode() {
                return MODE_OPEN;
            }

            public String[] getAcceptTypes() {
                return new String[]{acceptType};
            }

            public boolean isCaptureEnabled() {
                return false;
            }

            public CharSequence getTitle() {
                return null;
            }

            public String getFilenameHint() {
                return null;
            }

            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType(acceptType);
            }
        });
    }

    private void load(String url, int load, boolean newEntry) {
        WebViewClient client = getWebViewClient();
        WebChromeClient chrome = getWebChromeClient();
        progress = 10;
        if (client != null) {
            client.onPageStarted(real, url, null);
        }
        if (load != generation) {
            return;
        }
        Request request = new Request(url);
        String text;
        try {
            // This is called on the main looper, unlike the real WebView, which calls
            // shouldInterceptRequest off the UI thread. Only the response's data is used.
            WebResourceResponse intercepted = client == null ? null : client.shouldInterceptRequest(real, request);
            text = new String(intercepted != null ? intercepted.getData().readAllBytes() : fetch(url),
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            if (client != null) {
                client.onReceivedError(real, request, new Error(e));
            }
            if (load != generation) {
                return;
            }
            text = "";
        }
        if (newEntry) {
            pushEntryToHistory(url);
        }
        page = text;
        Matcher title = TITLE.matcher(text);
        progress = 100;
        if (chrome != null) {
            chrome.onReceivedTitle(real, title.find() ? title.group(1).trim() : url);
            chrome.onProgressChanged(real, 100);
        }
        if (client != null && load == generation) {
            client.onPageFinished(real, url);
        }
    }

    private byte[] fetch(String url) throws IOException {
        Uri uri = Uri.parse(url);
        if (url.startsWith("file:///android_asset/")) {
            try (InputStream in = real.getContext().getAssets().open(uri.getPath().substring("/android_asset/".length()))) {
                return in.readAllBytes();
            }
        }
        if ("file".equals(uri.getScheme())) {
            try (InputStream in = new FileInputStream(uri.getPath())) {
                return in.readAllBytes();
            }
        }
        String host = String.valueOf(uri.getHost());
        if (!("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))
                || !(host.equals("127.0.0.1") || host.equals("localhost"))) {
            throw new java.net.UnknownHostException(host + " (the engine stand-in reaches only this machine)");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("User-Agent", real.getSettings().getUserAgentString());
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        // An HTTP error status still gives its body as the page and never calls
        // onReceivedHttpError, unlike the real WebView.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream()
                : connection.getErrorStream()) {
            return in == null ? new byte[0] : in.readAllBytes();
        }
    }

    private static final class Request implements WebResourceRequest {
        private final Uri url;

        Request(String url) {
            this.url = Uri.parse(url);
        }

        public Uri getUrl() {
            return url;
        }

        public boolean isForMainFrame() {
            return true;
        }

        public boolean isRedirect() {
            return false;
        }

        public boolean hasGesture() {
            return true;
        }

        public String getMethod() {
            return "GET";
        }

        public Map<String, String> getRequestHeaders() {
            return Collections.unmodifiableMap(new HashMap<>());
        }
    }

    private static final class Error extends WebResourceError {
        private final IOException cause;

        Error(IOException cause) {
            this.cause = cause;
        }

        public int getErrorCode() {
            if (cause instanceof java.net.UnknownHostException) {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }
            return cause instanceof java.io.FileNotFoundException ? WebViewClient.ERROR_FILE_NOT_FOUND
                    : WebViewClient.ERROR_CONNECT;
        }

        public CharSequence getDescription() {
            return String.valueOf(cause);
        }
    }

    /** The engine's answer for a file chooser's result (WebChromeClient.FileChooserParams.parseResult). */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            if (resultCode != android.app.Activity.RESULT_OK || data == null) {
                return null;
            }
            if (data.getClipData() != null) {
                Uri[] uris = new Uri[data.getClipData().getItemCount()];
                for (int i = 0; i < uris.length; i++) {
                    uris[i] = data.getClipData().getItemAt(i).getUri();
                }
                return uris;
            }
            return data.getData() == null ? null : new Uri[]{data.getData()};
        }
    }
}
