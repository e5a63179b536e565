// Stand-in for the DCloud uni-app mini-program engine (io.dcloud.feature.sdk.DCUniMPSDK, not served by any registry).
// A plain engine: initialize reports success; releaseWgtToRunPathFromePath really unpacks the .wgt (a zip) into the
// run path <filesDir>/unimp/<appid>/www; startApp records and logs which app, page and arguments were started (no
// JavaScript runs); events from a mini-program are delivered only by sendUniMPEvent (a test's or the start script's call).
package io.dcloud.feature.sdk;

import android.content.Context;
import android.util.Log;

import io.dcloud.common.DHInterface.ICallBack;
import io.dcloud.feature.sdk.Interface.IDCUniMPAppSplashView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class DCUniMPSDK {
    private static final String TAG = "DCUniMPSDK";
    private static DCUniMPSDK sInstance;

    private Context mContext;
    private DCSDKInitConfig mConfig;
    private IOnUniMPEventCallBack mEventCallBack;
    /** "appid|page|arguments" of every started mini-program, oldest first. */
    public final List<String> startedApps = new ArrayList<>();

    public interface IDCUNIMPPreInitCallback {
        void onInitFinished(boolean isSuccess);
    }

    public interface IOnUniMPEventCallBack {
        void onUniMPEventReceive(String event, Object data, DCUniMPJSCallback callback);
    }

    public static synchronized DCUniMPSDK getInstance() {
        if (sInstance == null) {
            sInstance = new DCUniMPSDK();
        }
        return sInstance;
    }

    public void initialize(Context context, DCSDKInitConfig config, IDCUNIMPPreInitCallback callback) {
        mContext = context.getApplicationContext();
        mConfig = config;
        if (callback != null) {
            callback.onInitFinished(true);
        }
    }

    public void startApp(Context context, String appid) throws Exception {
        startApp(context, appid, null, null, null);
    }

    public void startApp(Context context, String appid, String redirectPath) throws Exception {
        startApp(context, appid, null, redirectPath, null);
    }

    public void startApp(Context context, String appid, Class<? extends IDCUniMPAppSplashView> splashClass,
                         String redirectPath, JSONObject arguments) throws Exception {
        String record = appid + "|" + redirectPath + "|" + arguments;
        startedApps.add(record);
        Log.i(TAG, "startApp " + record + " run path " + runPath(appid));
    }

    public void releaseWgtToRunPathFromePath(String appid, String wgtPath, ICallBack callBack) {
        int code = 1;
        File target = runPath(appid);
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(wgtPath))) {
            ZipEntry entry;
            boolean any = false;
            while ((entry = zip.getNextEntry()) != null) {
                File out = new File(target, entry.getName());
                if (!out.getCanonicalPath().startsWith(target.getCanonicalPath())) {
                    throw new IOException("bad entry " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    out.getParentFile().mkdirs();
                    copy(zip, out);
                }
                any = true;
            }
            if (!any) {
                throw new IOException("not a wgt package: " + wgtPath);
            }
        } catch (IOException e) {
            Log.w(TAG, "release " + appid + " failed: " + e.getMessage());
            code = -1;
        }
        if (callBack != null) {
            callBack.onCallBack(code, null);
        }
    }

    public void setOnUniMPEventCallBack(IOnUniMPEventCallBack callBack) {
        mEventCallBack = callBack;
    }

    /** What a running mini-program does with uni.sendNativeEvent(event, data, callback). */
    public void sendUniMPEvent(String event, Object data, DCUniMPJSCallback callback) {
        if (mEventCallBack != null) {
            mEventCallBack.onUniMPEventReceive(event, data, callback);
        }
    }

    public File runPath(String appid) {
        return new File(mContext.getFilesDir(), "unimp/" + appid + "/www");
    }

    private static void copy(InputStream in, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        }
    }
}
