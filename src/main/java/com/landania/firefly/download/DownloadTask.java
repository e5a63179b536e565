/*
 * Downloads one URL to a local file on a worker thread, mirroring its state into a DownloadBean
 * and reporting progress, failure and success to a DownloadListener. The constructor resolves a
 * first path from the bean's save directory and filename. run(), under TASK_LOCK, either reports
 * an existing successful file or calls downloadFile. downloadFile sends the request, resolves the
 * path again using the response headers, and streams the body into the file from offset zero;
 * deleteTmpSuffix then renames any cache-directory temp file to its final name. cancel() sets a
 * flag that every stage polls through isNeedExit and cancels OkHttp calls tagged with the URL.
 */
package com.landania.firefly.download;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.landania.firefly.network.CMBCResponse;
import com.landania.firefly.network.NetClient;
import com.landania.firefly.network.OkHttpClientFactory;
import com.landania.firefly.utils.CMBCLog;
import com.landania.firefly.utils.FileUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Holds per-download state; equality and hashing use the URL alone, so two tasks for the same URL
 * collide in sets and maps.
 */
class DownloadTask implements Runnable {

    protected String TAG = "DownloadTask";
    protected String mUrl;
    protected String mFilepath;
    /**
     * Set to true by updateMd5 and updateFilepath.
     */
    protected boolean mIsFileModified = false;
    protected Context mContext;
    protected DownloadListener mListener;
    /**
     * Last error code recorded by downloadFile or deleteTmpSuffix; run passes it to onFailed when
     * the result is false.
     */
    protected int mErrorCode;
    protected static final String TMP_SUFFIX = ".cmbctmp";//临时文件后缀
    /**
     * Expected byte count, taken from the bean; when zero or negative, downloadFile replaces it
     * with the response Content-Length, which OkHttp reports as -1 when unknown.
     */
    protected long mTotalSize;
    /**
     * Written under CANCEL_LOCK by cancel; run clears it after reporting cancellation, so the same
     * task object can be run again.
     */
    protected boolean mIsCanceled = false;
    protected final Object CANCEL_LOCK = new Object();
    protected String mSavedir;
    /**
     * Request of the current attempt; cancel only tries to cancel network calls while this is
     * non-null.
     */
    protected Request mHttpRequest = null;
    protected String mMd5;
    /**
     * Minimum milliseconds between progress callbacks while streaming.
     */
    protected static final int INTERNAL_TIME = 1000;
    /**
     * Serialises whole run bodies, so one task object never downloads on two threads at once.
     */
    protected final Object TASK_LOCK = new Object();
    protected String mFileName;
    protected DownloadBean mDownloadBean;

    public DownloadTask(Context context, DownloadBean dBean,
            DownloadListener listener) {
        this.mContext = context;
        this.mListener = listener;
        mDownloadBean = dBean;
        this.mUrl = dBean.getUrl();
        this.mMd5 = mDownloadBean.getMd5();
        this.mSavedir = mDownloadBean.getSavedir();
        this.mFileName = mDownloadBean.getFileName();

        // Resolves a path without headers, so run can check for an already downloaded file before
        // any request; downloadFile resolves it again once headers arrive.
        getFileSaveAbsolutePath(mUrl, null);

        this.mTotalSize = mDownloadBean.getTotalSize();

    }

    public String getUrl() {
        return mUrl;
    }

    @Override
    public void run() {
        boolean ret = false;
        synchronized (TASK_LOCK) {
            //已成功的下载项：文件仍存在则直接回调成功，否则重新下载
            if (mDownloadBean.getDownloadState().equals(
                    DownloadState.SUCCESS)) {
                // A SUCCESS bean whose file is gone is reset to DOWNLOADING and falls through to a
                // fresh download; onProgress(0) has no effect if the bean already stores a higher
                // progress.
                if (TextUtils.isEmpty(mFilepath) || !(new File(mFilepath).exists())) {
                    mDownloadBean.setDownloadState(DownloadState.DOWNLOADING);
                    onProgress(0);
                } else {
                    onSuccessWithoutUpdateDb();
                    return;
                }
            }

            if (!TextUtils.isEmpty(mUrl)) {
                // Downloading needs mounted external storage; otherwise only an error code is
                // recorded, ret stays false and the task ends in onFailed.
                if (Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                    mDownloadBean.setDownloadState(DownloadState.DOWNLOADING);
                    ret = downloadFile(mUrl);
                    // Only a complete download is renamed; deleteTmpSuffix returns true at once
                    // for paths without the temp suffix.
                    if (ret) {
                        //成功下载完文件后，修改文件名，去除临时文件后缀
                        ret = deleteTmpSuffix(mFilepath);
                    }
                } else {
                    mErrorCode = 100026;
                }
            } else {
                onFailed(100014);
                return;
            }

            // Cancellation is checked before the result, so a cancelled task reports onCanceled
            // even if bytes finished; onCanceled only updates the bean and calls no listener.
            if (mIsCanceled) {
                onCanceled();
                mIsCanceled = false;
            } else if (ret) {
                onSuccess();
            } else {
                onFailed(mErrorCode);
            }
        }

    }

    protected void onCanceled() {
        mDownloadBean.setDownloadState(DownloadState.CANCELED);
    }

    /**
     * 是否已取消，需要退出
     */
    protected boolean isNeedExit() {
        return mIsCanceled;
    }

    /**
     * 当保存文件夹和文件名都没有自定义的时候，
     * 1、 从服务器取文件名，如果服务器有取到，则使用服务器的文件名为{savedir}/{filename}
     * 2、 自己取url中的文件名，{savedir}/{url的文件名}
     * 3、 如果没有{savedir}，使用SDK的缓存文件夹
     * 当保存文件夹自定义的时候， 使用自定义的保存文件夹的内容作为保存文件夹
     */
    protected void getFileSaveAbsolutePath(String url, Headers headers) {

        // Returning early leaves mFilepath unchanged.
        if (isNeedExit()) {
            return;
        }

        // An explicit directory plus filename wins over any header name; this path gets no temp
        // suffix and no collision check, so downloadFile truncates an existing file there.
        if (!TextUtils.isEmpty(mSavedir) && !TextUtils.isEmpty(mFileName)) {
            //如果保存地址和文件名都已经有了，直接使用保存地址+文件名
            mFilepath = (new StringBuilder()).append(mSavedir).append("/")
                    .append(mFileName).toString();
            mDownloadBean.setFilePath(mFilepath);
            return;
        }

        // The cache directory is used only when no save directory is set.
        String path = FileUtil.getCacheDir(mContext);
        //1、从http头中读取文件名
        if (TextUtils.isEmpty(mFileName) && headers != null) {
            String contentDispositon = headers.get("Content-Disposition");
            if (!TextUtils.isEmpty(contentDispositon)) {
                //Content-Disposition:attachment; filename=asdfas.ssss
                int nameIndex = contentDispositon.indexOf("filename=");
                if (nameIndex >= 0) {
                    String name = contentDispositon
                            .substring(nameIndex + "filename=".length()).trim();
                    if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")) {
                        name = name.substring(1, name.length() - 1);
                    }
                    // getName keeps only the last path component, so "x/../b.txt" becomes "b.txt";
                    // a bare "." or ".." is rejected, which leaves the name empty so the URL
                    // fallback runs.
                    name = new File(name).getName();
                    if (!".".equals(name) && !"..".equals(name)) {
                        mFileName = name;
                    }
                }
            }
        }

        //2、自己从url截取文件名
        if (TextUtils.isEmpty(mFileName)) {
            if (!TextUtils.isEmpty(url)) {
                String lastName = "";
                int beginIndex = url.lastIndexOf("/");
                if (beginIndex > 0) {
                    lastName = url.substring(beginIndex + 1);
                }
                int midIndex = lastName.lastIndexOf("=");
                if (midIndex > 0) {
                    lastName = lastName.substring(midIndex + 1);
                }
                if (!TextUtils.isEmpty(mSavedir)) {
                    // Normalises the directory to start and end with "/": "dl", "dl/" and "/dl"
                    // all become "/dl/".
                    if (mSavedir.startsWith("/")) {
                        if (!mSavedir.endsWith("/")) {
                            mSavedir = mSavedir + "/";
                        }
                    } else {
                        if (mSavedir.endsWith("/")) {
                            mSavedir = "/" + mSavedir;
                        } else {
                            mSavedir = "/" + mSavedir + "/";
                        }
                    }
                    File sFile = new File(mSavedir);
                    if (!sFile.exists()) {
                        sFile.mkdirs();
                    }
                    mFilepath = (new StringBuilder()).append(mSavedir).append(lastName).toString();
                    // If the target already exists, the current millisecond count is prefixed to
                    // the name instead of overwriting, giving "/dl/<millis>file.zip".
                    if (new File(mFilepath).exists()) {
                        mFilepath = (new StringBuilder()).append(mSavedir)
                                .append(System.currentTimeMillis()).append(lastName).toString();
                    }
                } else {
                    // Without a save directory, a URL-derived name gets TMP_SUFFIX in the cache
                    // directory; deleteTmpSuffix strips it after a complete download.
                    mFilepath = path + "/" + lastName + TMP_SUFFIX;
                    if (new File(mFilepath).exists()) {
                        mFilepath = path + "/" + System.currentTimeMillis() + lastName + TMP_SUFFIX;
                    }
                }
            }

        } else {
            //3、 如果没有{savedir}，使用SDK的缓存文件夹
            if (!TextUtils.isEmpty(mSavedir)) {
                if (mSavedir.startsWith("/")) {
                    if (!mSavedir.endsWith("/")) {
                        mSavedir = mSavedir + "/";
                    }
                } else {
                    if (mSavedir.endsWith("/")) {
                        mSavedir = "/" + mSavedir;
                    } else {
                        mSavedir = "/" + mSavedir + "/";
                    }
                }
                File sFile = new File(mSavedir);
                if (!sFile.exists()) {
                    sFile.mkdirs();
                }
                mFilepath = (new StringBuilder()).append(mSavedir).append(mFileName).toString();
                if (new File(mFilepath).exists()) {
                    mFilepath = (new StringBuilder()).append(mSavedir)
                            .append(System.currentTimeMillis()).append(mFileName).toString();
                }
            } else {
                // A known filename in the cache directory gets no temp suffix, so the body is
                // written straight under its final name.
                mFilepath = path + "/" + mFileName;
                if (new File(mFilepath).exists()) {
                    mFilepath = path + "/" + System.currentTimeMillis() + mFileName;
                }
            }
        }

        mDownloadBean.setFilePath(mFilepath);
    }

    /**
     * 删除临时后缀
     */
    protected boolean deleteTmpSuffix(String filePath) {
        if (isNeedExit()) {
            return false;
        }
        boolean ret = false;
        if (filePath.contains(TMP_SUFFIX)) {
            File oldFile = new File(filePath);
            // Cuts at the last occurrence of the suffix: "/c/file.zip.cmbctmp" becomes
            // "/c/file.zip".
            String finalFilePath = filePath.substring(0, filePath.lastIndexOf(TMP_SUFFIX));
            File newFile = new File(finalFilePath);
            // A missing temp file leaves ret false.
            if (oldFile.exists()) {
                // The old target is deleted first because File.renameTo onto an existing file
                // depends on the platform.
                if (newFile.exists()) {
                    newFile.delete();
                }
                ret = oldFile.renameTo(newFile);
                if (!ret) {
                    mErrorCode = 100018;
                } else {
                    // On success the bean's filename becomes the last path segment, and mFilepath
                    // moves to the renamed file so onSuccess reports the final path.
                    mDownloadBean.setFileName(finalFilePath.substring(
                            finalFilePath.lastIndexOf("/") + 1, finalFilePath.length()));
                    this.mFilepath = finalFilePath;
                }
            }
        } else {
            ret = true;
        }
        return ret;
    }

    /**
     * 请求文件内容，一直去请求，直到下载完成，cancel，或者发生文件保存错误为止
     */
    protected boolean downloadFile(String url) {
        if (isNeedExit()) {
            return false;
        }
        InputStream input = null;
        RandomAccessFile rFile = null;
        try {
            //由于不支持断点续传，每次下载，都是从文件开头下载
            Request.Builder builder = new Request.Builder();
            // Tagging with the URL lets cancel find this call through cancelCallsWithTag.
            builder.url(url).tag(mUrl);
            this.mHttpRequest = builder.build();
            
            CMBCResponse cmbcResponse = NetClient.sendHttpResponse(
                    mContext, mHttpRequest);
            Response response = cmbcResponse.response;

            // Checked again after the blocking network call, before any file is touched.
            if(isNeedExit()){
                return false;
            }
            
            if (null != response && response.isSuccessful()) {

                Headers headers = response.headers();
                //如果前置协议没有获取MD5, 由HTTP的头文件提取MD5
                if (null != headers) {
                    // The header MD5 only fills an empty mMd5; a value from the bean or setMd5 is
                    // kept, and nothing here checks the file against it.
                    String httpMD5 = headers.get("Content-MD5");
                    if (TextUtils.isEmpty(mMd5)) {
                        mMd5 = httpMD5;
                    }
                }else{
                    mDownloadBean.setHeaders(null);
                }

                //根据服务器回应下载文件 还是根据自定义文件加下载

                getFileSaveAbsolutePath(mUrl, headers);

                File tmpFile = new File(mFilepath);

                rFile = new RandomAccessFile(tmpFile, "rw");
                // Truncates the file, so every attempt starts from byte zero and earlier partial
                // content is discarded.
                rFile.setLength(0);

                input = response.body().byteStream();
                
                if (mTotalSize <= 0) {
                    mTotalSize = response.body().contentLength();
                    mDownloadBean.setTotalSize(mTotalSize);
                }

                if (null != input) {
                    int readLen = 0;
                    long doneLen = 0;
                    byte[] buffer = new byte[1024];

                    long startMS = 0;
                    long endMS = 0;
                    // Reads 1 KB chunks; a cancel seen between chunks returns false and leaves the
                    // partial file in place.
                    while ((readLen = input.read(buffer, 0, buffer.length)) > 0) {

                        if (isNeedExit()) {
                            return false;
                        }
                        rFile.write(buffer, 0, readLen);
                        doneLen += readLen;

                        endMS = System.currentTimeMillis();
                        // startMS starts at 0, so the first chunk always reports progress.
                        // Example: 512000 of 1024000 bytes gives (int)(0.5 * 100) = 50.
                        if (endMS - startMS > INTERNAL_TIME) {
                            //每秒最多发出一次
                            startMS = endMS;

                            onProgress((int) ((float) doneLen / mTotalSize * 100));
                        }
                    }
                    // 读取结束后，已下载长度不小于总长度即视为成功
                    if (doneLen >= mTotalSize) {
                        return true;
                    }

                    return false;
                } else {
                    return false;
                }
            } else {
                // A failed or missing response takes its error code from CMBCResponse.
                mErrorCode = cmbcResponse.errorCode;
                return false;
            }
        } catch (FileNotFoundException e) {
            CMBCLog.e(TAG, e.getMessage(), e);
            mErrorCode = 100019;
            return false;
        } catch (IOException e) {
            CMBCLog.e(TAG, e.getMessage(), e);
            mErrorCode = 100007;
            return false;
        } finally {
            FileUtil.safeClose(input);
            if (rFile != null) {
                try {
                    // Runs on every exit, including cancellation and errors, forcing written bytes
                    // to storage before the file is closed.
                    rFile.getFD().sync();
                } catch (IOException e) {
                    CMBCLog.e(TAG, e.getMessage(), e);
                }
            }
            FileUtil.safeClose(rFile);
        }
    }

    protected void onProgress(int progress) {
        // Progress is clamped to 0..100 and never goes backward: values below the bean's stored
        // progress are ignored, and each accepted value is written to the download database and
        // sent to the listener.
        if (progress < 0) {
            progress = 0;
        } else if (progress >= 100) {
            progress = 100;
        }
        if (progress >= mDownloadBean.getProgress()) {
            mDownloadBean.setProgress(progress);
            
            DownloadDBHandler db = new DownloadDBHandler(mContext);
            db.updateProgress(mUrl, progress);

            // A local copy keeps a concurrent cancelListener from nulling the field between the
            // check and the call.
            DownloadListener listener = this.mListener;
            if (listener != null) {
                listener.onProgress(mUrl, progress);
            }
        }

    }

    protected void onFailed(int errorCode) {
        mDownloadBean.setDownloadState(DownloadState.FAILED);
        DownloadListener listener = this.mListener;
        if (listener != null) {
            listener.onFailed(mUrl, errorCode);
        }
    }

    public DownloadState getState() {
        return mDownloadBean.getDownloadState();
    }

    protected void onSuccess() {
        onSuccessWithoutUpdateDb();

    }

    protected void onSuccessWithoutUpdateDb() {
        // The bean is marked complete first. When a listener is set, onProgress(100) persists 100
        // and notifies it, then it gets progress 100 again and onSuccess with the final path and
        // the bean's headers; with no listener the database progress is not updated here.
        mDownloadBean.setProgress(100);
        mDownloadBean.setCurrentDownloadedSize(mTotalSize);
        mDownloadBean.setDownloadState(DownloadState.SUCCESS);
        mDownloadBean.setFilePath(mFilepath);

        if (null != mListener) {
            onProgress(100);
            mListener.onProgress(mUrl, 100);
            mListener.onSuccess(mUrl, mFilepath, mDownloadBean.getHeaders());
        }

    }

    public void multipled() {
        DownloadListener listener = this.mListener;
        if (null != listener) {
            // Forwards the onMultipled notification for this URL to the current listener, if any.
            listener.onMultipled(mUrl);
        }
    }

    /**
     * 用于设置保存文件夹
     */
    public void setSavedir(String savedir) {
        mSavedir = savedir;
    }

    /**
     * 用于更改Md5
     */
    protected void updateMd5(String newMd5) {
        // Also mirrors the new value into the bean, so the stored record follows the task.
        mIsFileModified = true;
        mMd5 = newMd5;
        mDownloadBean.setMd5(mMd5);
    }

    /**
     * 用于更改文件路径
     */
    protected void updateFilepath(String newFilepath) {
        mIsFileModified = true;
        // Unlike updateMd5, this does not update the bean's path.
        mFilepath = newFilepath;
    }

    public void setListener(DownloadListener listener) {
        mListener = listener;
    }

    public void cancelListener() {
        mListener = null;
    }

    public void cancel() {
        synchronized (CANCEL_LOCK) {
            // The flag is set before the network cancel, so polling loops stop even if cancelling
            // the call throws. A cancelled call makes the blocking read throw IOException in
            // downloadFile, yet run still reports onCanceled because it checks the flag first.
            mIsCanceled = true;
        }
        if (mHttpRequest != null) {
            try {
                OkHttpClientFactory.getInstance(mContext).cancelCallsWithTag(mUrl);
                mHttpRequest = null;
            } catch (Exception e) {
                CMBCLog.e(TAG, e.getMessage(), e);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if(null == o){
            return false;
        }
        DownloadTask task = (DownloadTask) o;
        // Tasks are equal when their URLs match, in line with hashCode.
        return task.mUrl.equals(this.mUrl);
    }

    @Override
    public int hashCode() {
        return mUrl.hashCode();
    }

    public DownloadBean getDownloadBean() {
        return mDownloadBean;
    }

    /**
     * 当前Md5为空而传入非空Md5，或当前Md5与传入值不同时，更新Md5并标记文件已修改
     */

    public void setMd5(String md5) {
        // The MD5 is updated when none is stored and a non-empty one arrives, or when the values
        // differ. Example: stored "a" and argument null differ, so the MD5 becomes null and the
        // file is marked modified.
        if (TextUtils.isEmpty(mMd5)) {
            if (!TextUtils.isEmpty(md5)) {
                updateMd5(md5);
            }
        } else if (!mMd5.equals(md5)) {
            updateMd5(md5);
        }

    }

}
