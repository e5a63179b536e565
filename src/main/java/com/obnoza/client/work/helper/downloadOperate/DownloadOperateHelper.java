/*
 * A singleton that runs two update flows once storage-write permission is granted. For a uniApp,
 * it sends the locally stored version to the server. When the returned version differs, it
 * downloads the .wgt file and releases it through the uniApp SDK, saving the new version only
 * after a successful release. Each outcome of the check, download and release ends by calling the
 * caller's IDownloadWgtCallback. For the app itself, it compares the installed version name with
 * the server's and, if they differ, downloads the APK and starts the system installer.
 */
package com.obnoza.client.work.helper.downloadOperate;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.obnoza.client.MyApp;
import com.obnoza.client.bean.download.AppUpgrade;
import com.obnoza.client.bean.download.AppUpgradeParam;
import com.obnoza.client.bean.download.WgtAppUpgrade;
import com.obnoza.client.bean.download.WgtAppUpgradeParam;
import com.obnoza.client.net.function.download.DownloadAPIHelper;
import com.obnoza.client.net.function.download.callback.IDownloadStatusCb;
import com.obnoza.client.net.retrofit.callback.CusNetThrowable;
import com.obnoza.client.net.retrofit.callback.CusSub;
import com.obnoza.client.utils.DeviceInfoUtil;
import com.obnoza.client.utils.ToastUtil;
import com.obnoza.client.utils.sharedPreferences.SPUtil;
import com.obnoza.client.work.uniApp.UniAppConstant;
import com.obnoza.client.work.uniApp.UniAppSDKManager;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.dcloud.common.DHInterface.ICallBack;
import io.dcloud.feature.sdk.DCUniMPSDK;
import io.reactivex.functions.Consumer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * desc: 下载操作的业务工具类
 */
public class DownloadOperateHelper {

    private static final String TAG = "DownloadOperateHelper";

    private static DownloadOperateHelper mInstance;

    //uniApp 版本号  key
    private final String UNI_APP_VERSION = "UNI_APP_VERSION";

    /**
     * Creates the instance under the class lock only while none exists, and later calls return the
     * same object.
     */
    public static DownloadOperateHelper getIns() {
        if (mInstance == null) {
            synchronized (DownloadOperateHelper.class) {
                if (mInstance == null)
                    mInstance = new DownloadOperateHelper();
            }
        }

        return mInstance;
    }


    /**
     * uniApp 的升级检测
     */
    public void uniAppUpgrade(FragmentActivity activity, final String uniAppName, IDownloadWgtCallback callback) {
        // The request is tied to the given activity. If write access is denied, a toast is shown
        // and the callback is never called.
        RxPermissions rxPermissions = new RxPermissions(activity);
        rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean isGranted) throws Exception {
                        if (isGranted) {
                            uniAppUpgradeDo(uniAppName, callback);
                        } else {
                            ToastUtil.show("请允许权限后继续");
                        }
                    }
                });

    }

    private void uniAppUpgradeDo(final String uniAppName, IDownloadWgtCallback callback) {

        String localUniAppVersion = SPUtil.getString(UNI_APP_VERSION + "_" + uniAppName, "0.0.0.0");

        WgtAppUpgradeParam wgtAppUpgradeParam = new WgtAppUpgradeParam();
        wgtAppUpgradeParam.wgtCode = uniAppName;
        wgtAppUpgradeParam.version = localUniAppVersion;
        DownloadAPIHelper.getIns().microAppUpgrade(wgtAppUpgradeParam, new CusSub<WgtAppUpgrade>() {
            @Override
            public void onSuc(WgtAppUpgrade wgtAppUpgrade) {
                Log.i(TAG, "microAppUpgrade onSuc: wgtAppUpgrade = " + wgtAppUpgrade.toString());
                String netUniAppVersion = wgtAppUpgrade.version;
                // Plain string equality decides. Local 1.0.0 against server 1.0.1, or the reverse,
                // both lead to a download, and only an exact match calls the callback at once.
                if (localUniAppVersion.equals(netUniAppVersion)) {
                    if (callback != null) {
                        callback.onCall();
                    }
                } else {
                    downloadNewVersionUniApp(uniAppName, wgtAppUpgrade, callback);
                }
            }

            @Override
            public void onFailed(CusNetThrowable cusNetThrowable) {
                Log.i(TAG, "microAppUpgrade onFailed:");
                if (callback != null) {
                    callback.onCall();
                }
            }
        });
    }

    /**
     * 资源包提前打包
     */
    private void assetsFileToLocal(String uniAppName, IDownloadWgtCallback callback) {
        // The fixed asset is copied under the uniApp's own name with a .wgt suffix into the
        // download folder.
        String assetName = "__UNI__EB9EDBA.wgt";
        String localUniAppName = uniAppName + ".wgt";
        InputStream inputStream;
        //文件写入流
        BufferedOutputStream bufferedOutputStream = null;

        //文件读取流
        BufferedInputStream bufferedInputStream = null;
        try {
            inputStream = MyApp.getApp().getAssets().open(assetName);
            //文件读取流
            bufferedInputStream = new BufferedInputStream(inputStream);

            File localUniAppFile = new File(UniAppConstant.UNI_APP_DOWNLOAD_FOLDER, localUniAppName);
            String uniAppLocalFilePath = localUniAppFile.getAbsolutePath();
            Log.i(TAG, "assetsFileToLocal: uniAppLocalFilePath = " + uniAppLocalFilePath);
            // FileOutputStream creates or overwrites the file. If the folder is missing it throws,
            // and the catch only prints the trace, so nothing is released.
            FileOutputStream fileOutputStream = new FileOutputStream(localUniAppFile);

            //文件写入流
            bufferedOutputStream = new BufferedOutputStream(fileOutputStream);

            // Copies in 2048-byte chunks and writes only the count that read returned, until read
            // returns -1. For example, a 5000-byte asset is written as 2048, 2048 and 904.
            byte[] tempBytes = new byte[2048];
            int tempReadIndex = -1;
            while (-1 != (tempReadIndex = bufferedInputStream.read(tempBytes))) {
                bufferedOutputStream.write(tempBytes, 0, tempReadIndex);
            }

            // Flushing first pushes the buffered bytes into the file, so the logged length and the
            // file handed to the SDK are complete.
            bufferedOutputStream.flush();

            File tempAssetFile = new File(uniAppLocalFilePath);
            long length = tempAssetFile.length();
            Log.i(TAG, "assetsFileToLocal: length = " + length);

            // Result code 1 calls the callback. Any other code shows a long toast and does not
            // call it.
            DCUniMPSDK.getInstance().releaseWgtToRunPathFromePath(uniAppName, uniAppLocalFilePath, new ICallBack() {
                @Override
                public Object onCallBack(int code, Object pArgs) {
                    Log.i(TAG, "assetWgtFileReleaseDo onCallBack: code = " + code);
                    if (code == 1) {
                        if (callback != null) {
                            callback.onCall();
                        }
                    } else {
                        ToastUtil.showByLong("释放资源失败");
                    }
                    return null;
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed whether the copy worked or not. Each close has its own try,
            // so one failure does not skip the other.
            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (bufferedOutputStream != null) {
                try {
                    bufferedOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * 文件下载
     */
    private void downloadNewVersionUniApp(final String uniAppName, final WgtAppUpgrade wgtAppUpgrade, final IDownloadWgtCallback callback) {
        // The local name comes from the uniApp name, not the URL; e.g. name shop is saved as
        // shop.wgt in UNI_APP_DOWNLOAD_FOLDER.
        String netUniAppStoragePath = wgtAppUpgrade.wgtUrl;
        String localAppFileFolderPath = UniAppConstant.UNI_APP_DOWNLOAD_FOLDER;
        String localAppFileName = uniAppName + ".wgt";
        final File localFile = new File(localAppFileFolderPath, localAppFileName);
        DownloadAPIHelper.getIns().downloadOneFile(netUniAppStoragePath, localFile, new IDownloadStatusCb() {
            @Override
            public void onFail() {
                Log.i("TAG,TAG", "最新小程序下载失败");
                if (callback != null) {
                    callback.onCall();
                }
            }

            @Override
            public void onSuc() {
                Log.i("TAG,TAG", "最新小程序下载成功");
                // The callback is handed on rather than called here, so the caller hears back
                // once, after the release.
                releaseUniAppWgt(uniAppName, wgtAppUpgrade, localFile, callback);

            }
        });

    }

    /**
     * 重新下载的时候
     */
    private void releaseUniAppWgt(String appid, final WgtAppUpgrade wgtAppUpgrade, File localFile, final IDownloadWgtCallback callbck) {
        Log.d("TAG,TAG", "释放小程序的参数： " + wgtAppUpgrade);
        UniAppSDKManager.getIns().releaseWgtFile(appid, localFile.getAbsolutePath(), new ICallBack() {
            @Override
            public Object onCallBack(int i, Object o) {
                Log.i(TAG, "releaseUniAppWgt onCallBack: code=" + i);
                // Only code 1 stores the server's version. After any other code the old value
                // stays and the next check downloads again, and the callback runs in both cases.
                if (i == 1) {
                    //释放成功后进行小程序 wgt 版本号的设置
                    SPUtil.putString(UNI_APP_VERSION + "_" + appid, wgtAppUpgrade.version);
                }
                if (callbck != null)
                    callbck.onCall();

                return null;
            }
        });
    }

    /**
     * App 的升级检测
     */
    public void appUpgrade(FragmentActivity activity) {
        RxPermissions rxPermissions = new RxPermissions(activity);
        rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean isGranted) throws Exception {
                        // Without write permission nothing happens and no message is shown.
                        if (isGranted)
                            appUpgradeDo(activity);
                    }
                });
    }

    private void appUpgradeDo(FragmentActivity activity) {
        // The installed version name is sent to the server and then compared by string equality
        // with the version it returns.
        final String versionName = DeviceInfoUtil.getVersionName();

        AppUpgradeParam appUpgradeParam = new AppUpgradeParam();
        appUpgradeParam.version = versionName;

        DownloadAPIHelper.getIns().appUpgrade(appUpgradeParam, new CusSub<AppUpgrade>() {
            @Override
            public void onSuc(AppUpgrade appUpgrade) {
                // Inequality alone decides, so installed 1.2.0 against server 1.1.9 also starts a
                // download.
                if (!versionName.equals(appUpgrade.version)) {
                    //做下载以及安装的相关操作
                    downloadAPK(activity, appUpgrade);
                }
            }

            @Override
            public void onFailed(CusNetThrowable cusNetThrowable) {

            }
        });
    }

    /**
     * 新版本的下载以及安装
     */
    private void downloadAPK(FragmentActivity activity, AppUpgrade appUpgrade) {
        // The file name is fixed in the external cache directory, so every download targets the
        // same path.
        String localAPKFileFolderPath = MyApp.getApp().getExternalCacheDir().getPath();
        String localFileName = "myzj" + ".apk";
        final File localAPKFile = new File(localAPKFileFolderPath, localFileName);
        DownloadAPIHelper.getIns().downloadOneFile(appUpgrade.url, localAPKFile, new IDownloadStatusCb() {
            @Override
            public void onFail() {

            }

            @Override
            public void onSuc() {
                // Installation starts only after the download reports success.
                installNewVersionAPK(activity, localAPKFile);
            }
        });

    }

    /**
     * 安装 apk
     */
    private void installNewVersionAPK(FragmentActivity activity, File localFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = FileProvider.getUriForFile(activity, "com.obnoza.client.fileProvider", localFile);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(localFile), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // Starts the installer from the given activity, which must still be usable when the
        // download finishes.
        activity.startActivity(intent);
    }
}
