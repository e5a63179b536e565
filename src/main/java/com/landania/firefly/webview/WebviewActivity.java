/*
 * Hosts a WebView in an activity and acts as the WebViewInterface callback target that
 * FfWebViewManager wires into the view's clients. onCreate inflates the layout, finds the WebView
 * and progress bar, builds a WebViewConfig holding this activity and a map of JavaScript bridge
 * objects created by reflection, then reads the URL and title from the launching Intent,
 * normalizes the URL and loads it. Page, error, title, progress, JavaScript dialog and file
 * chooser events arrive through the interface methods. File choices are finished in
 * onActivityResult through the pending ValueCallback fields, which the chooser methods and that
 * handler share. The back key and the title-bar back button walk the WebView history before
 * finishing, and the static startWebviewActivity helpers build and fire the launch Intent.
 */
package com.landania.firefly.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.landania.firefly.AppManager;
import com.landania.firefly.FwConstants;
import com.landania.firefly.R;
import com.landania.firefly.activity.FwBaseActivity;
import com.landania.firefly.data.JumpWebData;
import com.landania.firefly.upload.UploadListener;
import com.landania.firefly.utils.CMBCLog;
import com.landania.firefly.utils.FileUtil;
import com.landania.firefly.utils.MessageUtils;
import com.landania.firefly.utils.Utility;
import com.landania.firefly.view.TitleBarView;
import com.landania.firefly.webview.engine.FfWebViewManager;
import com.landania.firefly.webview.engine.WebViewConfig;
import com.landania.firefly.webview.engine.WebViewInterface;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

/**
 * 简化、标准化调用流程，提高调用的方便。 Webview调用统一定制WebViewActivity。 由WebViewActivity调用:
 * WebViewInterface，WebViewManager，Config配制类 WebViewInterface interface：
 * 定制接口，按照性质分类:title，webviewclient，webchromeclient，拥有这些方法就是FireflyWebView
 * 标准的内容实现，包含所有功能。 WebViewManager：将所有的初始化动作封装。使用简洁的配制类，哪些功能。
 */
public class WebviewActivity extends FwBaseActivity implements WebViewInterface {

    public static final String TAG = "WebviewActivity";

    /**
     * Request code used both to launch the file chooser and to match its result in
     * onActivityResult; because it goes through startActivityForResult, the plugin interface is
     * also told about it.
     */
    public static final int REQUEST_CHOOSE_FILE = 5001;
    /**
     * 加载URL MSG的标示
     */
    static final int MSG_LOAD_URL = 1;
    /**
     * 文件选择回调
     */
    public ValueCallback<Uri> mUploadMessage;
    /**
     * Pending callback for the array-based chooser path in onShowFileChooser; at most one is held,
     * and mUploadMessage is the single-Uri counterpart used by openFileChooser.
     */
    public ValueCallback<Uri[]> mUploadMessages;
    /**
     * 拍照文件路径
     */
    private String mCameraFilePath;
    /**
     * webview 控件
     */
    public WebView mWebView;
    /**
     * Shown when a page starts, hidden when it finishes, and advanced by onProgressChanged in
     * between.
     */
    protected ProgressBar mProgressbar;
    /**
     * 标题栏标题
     */
    public String mTitleName;
    /**
     * 标题栏控件
     */
    public TitleBarView mTitleBar;
    /**
     * 管理对象
     */
    private FfWebViewManager mWebViewManager;
    /**
     * load的URL地址
     */
    protected String mUrl;
    /**
     * Handler线程刷新
     */
    Handler mHandler = new Handler() {

        // The no-argument Handler binds to the Looper of the thread that builds the activity, so
        // these cases run there; other code reaches this handler through getHander.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // msg.obj must be a String URL; posting it here defers the load onto this
                // handler's thread.
                case MSG_LOAD_URL:
                    String url = (String) msg.obj;
                    WebviewActivity.this.loadUrl(url);
                    break;
                // Codes 1002 to 1004 forward upload progress (Integer), success (String) and
                // failure (Integer) from msg.obj to mUpload; they are dropped when no listener is
                // set.
                case 1002:
                    if (mUpload != null) {
                        mUpload.onProgress((Integer) msg.obj);
                    }
                    break;
                case 1003:
                    if (mUpload != null) {
                        mUpload.onSuccess((String) msg.obj);
                    }
                    break;
                case 1004:
                    if (mUpload != null) {
                        mUpload.onFailed((Integer) msg.obj, new Exception("upload failed."));
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 上传监听
     */
    UploadListener mUpload;

    /**
     * Activity创建
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, and mWebView must exist before init, because
        // initWebView configures it and initFfJsMap passes it to the bridge constructors.
        setContentView(R.layout.fw_base_web);
        findViewById();
        init();
    }

    /**
     * 查找Parent中的控件
     */
    private void findViewById() {
        mWebView = (WebView) findViewById(R.id.fw_webview);
        mProgressbar = (ProgressBar) findViewById(R.id.fw_pgb_noti_webview);
    }

    /**
     * 初始化操作
     */
    private void init() {
        // Init webview
        initWebView();

        // Init UI from intent
        Intent intent = getIntent();
        // Two launch forms: a JumpWebData under "jump_web_data" takes precedence; otherwise the
        // plain "is_show_title" (default true), "title" and "url" extras are read.
        JumpWebData jumpData = intent.getParcelableExtra("jump_web_data");
        if (jumpData == null) {
            initTitle(intent.getBooleanExtra("is_show_title", true),
                    intent.getStringExtra("title"));
            String tempUrl = intent.getStringExtra("url");
            // An empty or absent url extra leaves mUrl unchanged.
            if (!TextUtils.isEmpty(tempUrl)) {
                mUrl = tempUrl;
            }
        } else {
            initTitle(jumpData.titleFlag, jumpData.title);
            mUrl = jumpData.url;
            if (!TextUtils.isEmpty(mUrl)) {
                if (!mUrl.startsWith("http://") && !mUrl.startsWith("https://")
                        && !mUrl.startsWith("file") && (FwConstants.sHostUrl != null
                        && !mUrl.contains(FwConstants.sHostUrl))) {
                    mUrl = FwConstants.sHostUrl + "/" + mUrl;
                }
            }
        }

        if (!TextUtils.isEmpty(mUrl) && (!mUrl.startsWith("http://")
                && !mUrl.startsWith("https://") && !mUrl.startsWith("file"))) {
            mUrl = "http://" + mUrl;
        }
        loadUrl(mUrl);
    }

    /**
     * 初始化Webview
     */
    private void initWebView() {
        // The config registers this activity as the WebViewInterface, which is how the clients the
        // manager installs call back into the methods below.
        mWebViewManager = new FfWebViewManager();
        WebViewConfig webViewConfig =
                new WebViewConfig.Builder().with(this).setJsMap(initFfJsMap())
                        .setWebViewInterface(this).create();
        mWebViewManager.initWebView(mWebView, webViewConfig);

        // While the WebView has focus, a Back key-down is consumed and sent to webViewBack, which
        // steps back in history or quits when there is none; key-up events and other keys pass
        // through.
        mWebView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        webViewBack();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Maps three fixed JavaScript names to bridge objects whose class names come from AppManager;
     * a name whose class cannot be built maps to null.
     */
    private HashMap<String, Object> initFfJsMap() {
        HashMap<String, Object> jsMap = new HashMap<String, Object>();
        String jsForBankName = AppManager.getInstance(this).getInteractJsForBank();
        String jsForCommName = AppManager.getInstance(this).getInteractJsForComm();
        String jsForUIName = AppManager.getInstance(this).getInteractJsForUI();
        jsMap.put("InteractJsForBank", reflect(jsForBankName, mWebView));
        jsMap.put("InteractJsForComm", reflect(jsForCommName, mWebView));
        jsMap.put("InteractJsForUI", reflect(jsForUIName, mWebView));

        return jsMap;
    }

    /**
     * Loads the named class and calls its constructor taking (Activity, WebView,
     * WebViewInterface), passing this activity for both the first and last argument. An empty name
     * or any failure is logged and yields null.
     */
    private Object reflect(String className, WebView webView) {
        if (!TextUtils.isEmpty(className)) {
            Class<?> clz = null;
            try {
                clz = Class.forName(className);
            } catch (ClassNotFoundException e) {
                CMBCLog.e(TAG, e.getMessage(), e);
            }
            if (clz != null) {
                try {
                    // getConstructor finds only a public constructor with exactly these parameter
                    // types; a NoSuchMethodException lands in the generic catch below.
                    Constructor<?> c =
                            clz.getConstructor(new Class[]{Activity.class, WebView.class,
                                    WebViewInterface.class});
                    return c.newInstance(new Object[]{this, webView, this});
                } catch (InstantiationException e) {
                    CMBCLog.e(TAG, e.getMessage(), e);
                } catch (IllegalAccessException e) {
                    CMBCLog.e(TAG, e.getMessage(), e);
                } catch (IllegalArgumentException e) {
                    CMBCLog.e(TAG, e.getMessage(), e);
                } catch (InvocationTargetException e) {
                    CMBCLog.e(TAG, e.getMessage(), e);
                } catch (Exception e) {
                    CMBCLog.e(TAG, e.getMessage(), e);
                }
            }
        }
        return null;
    }

    /**
     * Init title
     */
    protected void initTitle(boolean isShowTitle, String title) {
        // Visibility comes from the caller's flag, while the back and close listeners are
        // installed whether the bar is shown or hidden.
        mTitleBar = (TitleBarView) findViewById(R.id.base_web_titlebar);
        if (isShowTitle) {
            setTitleName(title);
            mTitleBar.setVisibility(View.VISIBLE);
        } else {
            mTitleBar.setVisibility(View.GONE);
        }
        mTitleBar.setBack(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // With history the back button steps back in the WebView; without it the normal
                // activity back handling runs.
                if (mWebView.canGoBack()) {
                    webViewBack();
                } else {
                    onBackPressed();
                }
            }
        });

        mTitleBar.setClose(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Close finishes the activity at once, whatever history the WebView still holds.
                quit();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Covers a Back press the WebView's own key listener did not take; with no history it
        // falls through to the activity's default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            webViewBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * 设置TitleName
     *
     * @param title
     */
    private void setTitleName(String title) {
        // Nothing changes while the bar is not visible; an empty title clears the text but leaves
        // mTitleName at the last non-empty title.
        if (mTitleBar.getVisibility() == View.VISIBLE) {
            if (!TextUtils.isEmpty(title)) {
                mTitleBar.setTitle(title);
                mTitleName = title;
            } else {
                mTitleBar.setTitle("");
            }
        }
    }

    /**
     * 退出
     */
    @Override
    public void quit() {
        finish();
    }

    @Override
    public void webViewBack() {
        if (mWebView != null) {
            // With no page to go back to, the activity finishes through quit.
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                quit();
            }
        }
    }

    @Override
    public TitleBarView getTitleBar() {
        return mTitleBar;
    }

    @Override
    public Handler getHander() {
        return mHandler;
    }

    @Override
    public boolean onCheckSslError(WebView view, String url) {
        // Returns false for every URL.
        return false;
    }

    @Override
    public boolean onCheckWhiteListError(WebView view, String url) {
        // Returns false for every URL.
        return false;
    }

    @Override
    public FfWebViewManager getWebViewManager() {
        return mWebViewManager;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (mProgressbar != null) {
            mProgressbar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (mProgressbar != null) {
            mProgressbar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        CMBCLog.d(TAG, "shouldOverrideUrlLoading : " + url);
        // Only mailto:, geo: and tel: links go to an outside ACTION_VIEW activity, so "tel:123"
        // opens a dialer; true cancels the WebView load even when no app handles the link, and any
        // other URL returns false so the WebView loads it.
        if (url.startsWith("mailto:") || url.startsWith("geo:") || url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                CMBCLog.e(TAG, e.getMessage(), e);
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void shouldInterceptRequest(WebView view, String url) {
        // JUST EMPTY METHOD FOR THIS IMPL.
    }

    @Override
    public void shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // JUST EMPTY METHOD FOR THIS IMPL.
    }


    @Override
    @SuppressWarnings("deprecation")
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only a main-frame failure swaps in the bundled 404 page, and only when that asset
        // exists; a failed image or script leaves the page as it is.
        if (request != null && request.isForMainFrame()) {
            if (FileUtil.isAssetFileExists(this, "page/web_404.html")) {
                view.stopLoading();
                view.loadUrl("file:///android_asset/page/web_404.html");
            }
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // This older callback carries no frame information, so any reported error replaces the
        // page when the asset is present.
        if (FileUtil.isAssetFileExists(this, "page/web_404.html")) {
            view.stopLoading();
            view.loadUrl("file:///android_asset/page/web_404.html");
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Shows the bundled security page in place of the failing one when that asset exists.
        if (FileUtil.isAssetFileExists(this, "page/web_security.html")) {
            view.stopLoading();
            view.loadUrl("file:///android_asset/page/web_security.html");
        }
    }

    @Override
    public void onReceivedTitle(WebView view, final String title) {
        if (mTitleBar != null) {
            // The page's own title overwrites any title taken from the launch Intent.
            mTitleBar.setTitle(title);
        }
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (mProgressbar != null) {
            // newProgress runs from 0 to 100, matching the bar's progress scale.
            mProgressbar.setProgress(newProgress);
        }
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        // Returning true tells the WebView the alert is shown here; the script stays blocked until
        // result.confirm runs on the positive click.
        MessageUtils.showDialogOneBtn(this, message, new MessageUtils.DialogClickListener() {
            @Override
            public void positiveClick() {
                result.confirm();
            }

            @Override
            public void negativeClick() {

            }
        });
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        // The positive button makes the page's confirm() return true and the negative one false,
        // so both branches settle the JsResult.
        MessageUtils.showDialogTwoBtn(this, message, new MessageUtils.DialogClickListener() {
            @Override
            public void positiveClick() {
                result.confirm();
            }

            @Override
            public void negativeClick() {
                result.cancel();
            }
        });
        return true;
    }

    /**
     * Returning false leaves prompt() to the WebView's default handling.
     */
    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
                              JsPromptResult result) {
        // ignore this method
        return false;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // An earlier request still waiting is answered with null first, so its callback is
        // finished before it is replaced.
        if (mUploadMessages != null) {
            mUploadMessages.onReceiveValue(null);
            mUploadMessages = null;
        }
        mUploadMessages = filePathCallback;


        if (Build.VERSION.SDK_INT >= 21) {
            // createIntent builds the picker from the page's accept types; if no activity can take
            // it, the callback is dropped and false tells the WebView no chooser was shown.
            Intent intent = fileChooserParams.createIntent();
            try {
                Utility.startActivityForResult(this, intent, REQUEST_CHOOSE_FILE);
            } catch (ActivityNotFoundException e) {
                mUploadMessages = null;
                return false;
            }
        }
        return true;
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        // A new request is ignored while a single-Uri request is still pending; the callback is
        // answered and cleared in onActivityResult.
        if (mUploadMessage != null) {
            return;
        }
        mUploadMessage = uploadMsg;
        Utility.startActivityForResult(this, createDefaultOpenableIntent(), REQUEST_CHOOSE_FILE);
    }

    /**
     * 创建文件选择Intent，附带拍照和录音选项
     */
    private Intent createDefaultOpenableIntent() {
        // The any-type openable content picker becomes the chooser's EXTRA_INTENT, while the
        // camera and sound recorder intents are offered as extra entries through
        // EXTRA_INITIAL_INTENTS.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");

        // create intents for camera and sound recorder
        Intent cameraIntent = createCameraIntent();
        Intent recoderIntent = createSoundRecorderIntent();
        Intent chooserIntent = createChooserIntent(cameraIntent, recoderIntent);
        chooserIntent.putExtra(Intent.EXTRA_INTENT, i);
        return chooserIntent;
    }

    private Intent createChooserIntent(Intent... intents) {
        Intent chooser = new Intent(Intent.ACTION_CHOOSER);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
        chooser.putExtra(Intent.EXTRA_TITLE, "File Chooser");
        return chooser;
    }

    /**
     * create a camera intent
     */
    private Intent createCameraIntent() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Each call sets mCameraFilePath to a new timestamped .jpg under the root path;
        // onActivityResult reads this path when the camera returns no data Intent.
        mCameraFilePath = FwConstants.getInstance(this).getRootPath() + File.separator + System.currentTimeMillis() + ".jpg";
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCameraFilePath)));
        return cameraIntent;
    }

    private Intent createCamcorderIntent() {
        return new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
    }

    private Intent createSoundRecorderIntent() {
        return new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The plugin interface and the result listener from the manager see every result first,
        // whatever its request code; chooser handling comes after.
        super.onActivityResult(requestCode, resultCode, data);

        if (mWebViewManager.getWebPluginInterface() != null) {
            mWebViewManager.getWebPluginInterface()
                    .onActivityResult(requestCode, resultCode, data);
        }

        if (mWebViewManager.getActivityResultListener() != null) {
            mWebViewManager.getActivityResultListener()
                    .onActivityResult(requestCode, resultCode, data);
        }

        // Android5.0以上
        if (Build.VERSION.SDK_INT >= 21) {
            if (requestCode == REQUEST_CHOOSE_FILE) {
                if (null == mUploadMessages) {
                    return;
                }
                // parseResult gives null on cancel, and the callback is still answered with that
                // null before being cleared so the page learns the choice ended.
                Uri[] results = WebChromeClient
                        .FileChooserParams.parseResult(resultCode, data);
                mUploadMessages.onReceiveValue(results);
                mUploadMessages = null;
                mCameraFilePath = null;
            }
        } else {
            if (requestCode == REQUEST_CHOOSE_FILE) {
                if (mUploadMessage == null) {
                    return;
                }
                Uri result = null;
                // A picked file arrives as the data Uri of a RESULT_OK result.
                if (data != null && resultCode == RESULT_OK) {
                    result = data.getData();
                }
                // 拍照返回时没有data，改用拍照文件
                if (result == null && data == null && resultCode == RESULT_OK) {
                    File cameraFile = new File(mCameraFilePath);
                    if (cameraFile.exists()) {
                        result = Uri.fromFile(cameraFile);
                        // 更新MediaStore数据库
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
                    }
                }
                // The callback is answered even with null on cancel and then cleared, which
                // releases the pending guard in openFileChooser.
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
                mCameraFilePath = null;
            }
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {

        // The plugin interface is handed every request code before the launch, so it can later
        // pick out its own result in onActivityResult.
        if (mWebViewManager.getWebPluginInterface() != null) {
            mWebViewManager.getWebPluginInterface().setActivityResultRequestCode(requestCode);
        }
        super.startActivityForResult(intent, requestCode);
    }

    private void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        // Hands the WebView to the manager for teardown before the activity itself is destroyed.
        mWebViewManager.destroy(mWebView);
        super.onDestroy();
    }

    /**
     * Start Webview common call method.
     * 统一化调用WebviewActivity
     *
     * @param context
     * @param url
     */
    public static void startWebviewActivity(Context context, String url) {
        // Launches the default WebviewActivity class with the given URL.
        startWebviewActivity(context, url, null);
    }

    /**
     * Adapt with other activity class.
     * 适配其他Custom Class，用此方法
     *
     * @param context
     * @param url
     * @param activityClz
     */
    public static void startWebviewActivity(Context context, String url, Class activityClz) {
        Intent intent = new Intent();

        // A custom activity class can be launched instead; only the "url" extra is set, so the
        // title bar keeps its default of being shown.
        if (null == activityClz) {
            intent.setClass(context, WebviewActivity.class);
        } else {
            intent.setClass(context, activityClz);
        }
        intent.putExtra("url", url);

        startWebviewActivity(context, intent);
    }

    /**
     * Start Webview common call method.
     * 统一化调用WebviewActivity
     *
     * @param context
     * @param intent
     */
    public static void startWebviewActivity(Context context, Intent intent) {
        // A null context is ignored. A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start
        // an activity, and setFlags replaces any flags already on the intent; a missing activity
        // is logged, not thrown.
        if (context == null) {
            return;
        }
        // 非Activity的context需要新任务标志
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            CMBCLog.e(TAG, anfe.getMessage(), anfe);
        }
    }
}
