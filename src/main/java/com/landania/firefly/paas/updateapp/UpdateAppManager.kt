/*
 * Checks a server for a newer app version, downloads either a full APK or a patch, and hands the
 * result to the system installer. init posts the appId to the server, stores the parsed
 * UpdateAppInfo in mUpdateAppInfo and reports it through GetUpdateAppInfoListener. startUpdateApp
 * must follow a successful init, since it reads that field to pick the URL, MD5 and file name.
 * Download events go to whichever DownloadListener is registered at the time, and a finished patch
 * is merged before install. destroy disposes pending check and merge work, cancels the download
 * and drops the listener.
 */
package com.landania.firefly.paas.updateapp

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.TextUtils

import androidx.core.content.FileProvider

import com.landania.firefly.AppManager
import com.landania.firefly.download.DownloadListener
import com.landania.firefly.download.DownloadManager
import com.landania.firefly.network.NetClient
import com.landania.firefly.network.TeslaResponseWithJson
import com.landania.firefly.patch.PatchClient
import com.landania.firefly.utils.AndroidUtil
import com.landania.firefly.utils.CMBCLog
import com.landania.firefly.utils.FileUtil
import com.landania.firefly.utils.GsonUtil
import com.landania.firefly.utils.RxUtil

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableOnSubscribe
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer

import java.io.File

import okhttp3.Headers

import org.json.JSONObject

/**
 * 更新app管理类
 */
class UpdateAppManager {
    /**
     * Set only when init receives a parsed answer; reading it earlier throws
     * UninitializedPropertyAccessException, so startUpdateApp requires it set and destroy checks
     * isInitialized first.
     */
    private  lateinit var mUpdateAppInfo: UpdateAppInfo
    private var mListener: DownloadListener? = null
    /**
     * Holds the init request and any patch merge; destroy uses clear(), which keeps the container
     * usable so init can run again on the same singleton.
     */
    private val mCompositeDisposable: CompositeDisposable = CompositeDisposable()

    companion object {
        private const val TAG = "UpdateAppManager"
        // Built lazily once under a lock, so every caller of instance shares mUpdateAppInfo,
        // mListener and the pending work.
        val instance: UpdateAppManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            UpdateAppManager()
        }
        // 1-无需更新
        const val UPDATE_TYPE_NOT_NEED: String = "1"
        // 2-推荐更新
        const val UPDATE_TYPE_RECOMMENDED_UPDATE: String = "2"
        // 3-强制更新
        const val UPDATE_TYPE_FORCED_UPDATE: String = "3"
    }

    /**
     * 增量更新标识，1表示允许使用增量更新
     */
    val FLAG_DELTA_UPDATE = "1"
    /**
     * 0表示禁用增量更新
     */
    val FLAG_FULL_UPDATE = "0"

    /**
     * Nothing reaches listener unless the response is successful, its output is non-empty and Gson
     * yields an object; otherwise the stream just completes, mUpdateAppInfo keeps its previous
     * state and listener hears nothing.
     */
    fun init(context: Context, serverUrl: String, listener: GetUpdateAppInfoListener?) {
        var disposable: Disposable =  Observable.create(ObservableOnSubscribe<UpdateAppInfo>{ emitter->
            val params = JSONObject()
            params.put("appId", AppManager.getInstance(context).appId)
            val response: TeslaResponseWithJson? =
                NetClient.doPost(context, serverUrl, "updateapp", params)
            if (response != null && response.isSuccess()) {
                val updateAppInfoJson = response.getOutput()
                if (!TextUtils.isEmpty(updateAppInfoJson)) {
                    val updateAppInfo: UpdateAppInfo? = GsonUtil.toBean(updateAppInfoJson, UpdateAppInfo::class.java)
                    if (updateAppInfo != null) {
                        CMBCLog.d(TAG, "更新信息：$updateAppInfo")
                        emitter.onNext(updateAppInfo)
                    }
                }
            }
            // Completes in every case, including after an emit, so each call performs exactly one
            // check.
            emitter.onComplete()
        }).compose<UpdateAppInfo>(RxUtil.applySchedulers<Any>() as ObservableTransformer<in UpdateAppInfo, UpdateAppInfo>)
            .subscribe(Consumer {
                // Stored before the callback, so a listener may call startUpdateApp directly from
                // onSuccess.
                mUpdateAppInfo = it
                listener?.onSuccess(it.updateType, mUpdateAppInfo.newVersion, mUpdateAppInfo.desc)
            }, Consumer<Throwable> { t ->
                t?.let { CMBCLog.e(TAG, it.message, it); return@Consumer}
            })
        // Tracked so destroy can stop a check still in flight; errors from the request are only
        // logged and listener is not told.
        addTo(disposable, mCompositeDisposable)
    }

    private fun addTo(d: Disposable, c: CompositeDisposable) {
        c.add(d)
    }

    /**
     * 注册下载更新apk的listener
     */
    fun registerUpateAppListener(listener: DownloadListener?) {
        // Replaces any earlier listener; only one receives download events, and with none set they
        // are only logged.
        mListener = listener
    }

    /**
     * 取消注册下载更新apk的listener
     */
    fun unregisterUpdateAppListener() {
        mListener = null
    }

    /**
     * 开始下载APK
     */
    fun startUpdateApp(context: Context) {
        val updateUrl: String
        val downloadFileMD5: String
        var downloadFileName: String
        // Delta applies only when the flag equals "1"; "0", empty or any other value falls back to
        // the full APK. Example: flag "1" picks deltaUpdateUrl, deltaUpdateMD5 and cmbc.patch;
        // flag "0" picks url, appMD5 and cmbc.apk.
        if (FLAG_DELTA_UPDATE == mUpdateAppInfo.deltaUpdateFlag) {
            updateUrl = mUpdateAppInfo.deltaUpdateUrl
            downloadFileMD5 = mUpdateAppInfo.deltaUpdateMD5
            downloadFileName = "cmbc.patch"
        } else {
            updateUrl = mUpdateAppInfo.url
            downloadFileMD5 = mUpdateAppInfo.appMD5
            downloadFileName = "cmbc.apk"
        }
        // An empty chosen URL makes this a no-op: no download starts and mListener gets no
        // callback.
        if (!TextUtils.isEmpty(updateUrl)) {
            DownloadManager.getInstance(context).start(updateUrl, downloadFileMD5, FileUtil.getCacheDir(context), downloadFileName, object : DownloadListener {
                override fun onProgress(url: String, progress: Int) {
                    CMBCLog.d(TAG, "apk下载进度： $progress")
                    mListener?.onProgress(url, progress)
                }

                override fun onSuccess(url: String, filePath: String, headers: Headers) {
                    CMBCLog.d(TAG, "更新文件下载成功，文件存储路径：$filePath")
                    // Re-reads the flag from the current mUpdateAppInfo at completion time to
                    // choose between merging the patch and installing directly.
                    if (FLAG_DELTA_UPDATE == mUpdateAppInfo.deltaUpdateFlag) {
                        installAppByDelta(context, filePath)
                    } else {
                        installApp(context, filePath)
                    }
                    // Forwarded after the install was started or the merge scheduled, and also
                    // when installApp caught an exception, since both install paths only log
                    // failures.
                    mListener?.onSuccess(url, filePath, headers)
                }

                override fun onFailed(url: String, code: Int) {
                    CMBCLog.d(TAG, "apk下载失败，错误码：$code")
                    mListener?.onFailed(url, code)
                }

                override fun onPaused(url: String) {
                    mListener?.onPaused(url)
                }

                override fun onMultipled(url: String) {
                    mListener?.onMultipled(url)
                }
            })
        }
    }

    /**
     * 取消下载，取消订阅，取消监听回调
     */
    fun destroy(context: Context) {
        mCompositeDisposable.clear()
        // Lets destroy be called when init never delivered an answer.
        if (::mUpdateAppInfo.isInitialized) {
            // Same flag rule as startUpdateApp, so the URL cancelled matches the one that method
            // chose for the download.
            val updateUrl: String = if (FLAG_DELTA_UPDATE == mUpdateAppInfo!!.deltaUpdateFlag) {
                mUpdateAppInfo!!.deltaUpdateUrl
            } else {
                mUpdateAppInfo!!.url
            }
            DownloadManager.getInstance(context).cancel(updateUrl)
        }
        // Cleared even when no download was started.
        mListener = null
    }

    /**
     * 安装apk
     */
    private fun installApp(context: Context, appFileName: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW)
            // Needed because context may not be an Activity, and starting an activity from another
            // context requires a new task.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            val uri: Uri
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                var authority = AndroidUtil.getPackageName(context) + ".fileprovider"
                uri = FileProvider.getUriForFile(context, authority, File(appFileName));
            } else {
                uri = Uri.fromFile(File(appFileName));
            }
            // This MIME type routes the intent to the system package installer.
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            CMBCLog.e(TAG, e.message, e)
        }

    }

    /**
     * 通过增量更新的方式安装apk
     */
    private fun installAppByDelta(context: Context, patchPath: String) {
        // The try only guards setting up the stream; failures during the merge itself go to the
        // error consumer below.
        try {
            CMBCLog.d(TAG, "installAppByDelta,patchPath path is $patchPath")
            if (!TextUtils.isEmpty(patchPath)) {
                //生成的合成APK对应位置
                val mergedApkPath = FileUtil.getCacheDir(context) + "/cmbc_merged.apk"
                val disposable: Disposable = Observable.create(object: ObservableOnSubscribe<Boolean> {
                    override fun subscribe(emitter: ObservableEmitter<Boolean>) {

                        // Runs inside the Observable, so it follows RxUtil.applySchedulers and any
                        // exception it throws reaches the error consumer instead of the
                        // surrounding try.
                        PatchClient.applyPatchToOwn(context, mergedApkPath, patchPath);
                        CMBCLog.d(TAG, "增量更新，文件合成完毕，合成后的apk路径：$mergedApkPath")
                        emitter.onNext(true)
                        emitter.onComplete()
                    }
                }).compose(RxUtil.applySchedulers<Boolean>()).subscribe(Consumer {
                    // Installs only after the patch call returned without throwing.
                    installApp(context, mergedApkPath)
                }, Consumer {t -> CMBCLog.e(TAG, t.message, t)})
                // Tracked so destroy can dispose a merge that has not finished.
                addTo(disposable, mCompositeDisposable)
            }
        } catch (e: Exception) {
            CMBCLog.e(TAG, e.message, e)
        }

    }
}
