/*
 * Runs one resumable download on a worker thread. run first checks the stored state of the
 * download record and resets it to byte 0 when a finished or paused file is gone from disk. It
 * then records the task as downloading and runs three steps in order: download, MD5 check, and
 * removal of the temporary suffix. downloadFile resumes from mRange with an HTTP Range header,
 * writes through a RandomAccessFile, and saves the downloaded size and progress to
 * DownloadDBHandler so a later task can continue. pause, called from another thread, sets
 * mIsPaused and cancels the in-flight call by its URL tag; isNeedExit is checked between steps and
 * inside the copy loop.
 */
package com.landania.firefly.download;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import cn.com.landania.mbank.security.MD5Utils;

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
import java.net.HttpURLConnection;
import java.net.URL;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.Response;

class DownloadTaskWithPause extends DownloadTask {
    private static final String TAG = DownloadTaskWithPause.class.getSimpleName();

    /**
     * Set by pause and read through isNeedExit; run clears it after reporting onPaused, so the
     * same object can be run again.
     */
    protected boolean mIsPaused = false;
    /** 锁对象 */
    protected Object mLock = new Object();
    /**
     * Guards only the write of mIsPaused inside pause.
     */
    private final Object PAUSE_LOCK = new Object();
    /**
     * Held for the whole of run, so two run calls on the same task execute one after the other.
     */
    private final Object PAUSE_TASK_LOCK = new Object();
    /**
     * True only while run is executing; pause returns at once when it is false, so pausing an idle
     * task leaves no flag behind.
     */
    private boolean isRunning = false;
    private static final String KEY_RANGE = "RANGE";

    /**
     * Byte offset to resume from. Field initializers run after the superclass constructor, so this
     * reads the bean as the superclass left it.
     */
    protected long mRange = mDownloadBean.getCurrentDownloadedSize(); // 已经下载的长度数 =
    // 已经下载的大小

    public DownloadTaskWithPause(Context context, DownloadBean bean, DownloadListener listener) {
        super(context, bean, listener);
    }

    public DownloadTaskWithPause(Context context, DownloadBean bean, String skinId, DownloadListener listener) {
        super(context, bean, listener);

    }

    @Override
    public void run() {
        synchronized (PAUSE_TASK_LOCK) {
            try {
                isRunning = true;
                DownloadDBHandler mDownloadDBHandler = new DownloadDBHandler(mContext);
                /*
                 * 如果该下载任务已经被下载过且文件仍存在则直接返回下载成功
                 */
                if (mDownloadBean.getDownloadState().equals(DownloadState.SUCCESS)) {
                    // A finished file that still exists is reported as success without another
                    // database write.
                    if (mFilepath != null && new File(mFilepath).exists()) {
            			onSuccessWithoutUpdateDb();
                        return;
                    } else {
                        // The finished file is gone, so the record is reset to zero size and
                        // progress, and the download restarts from byte 0.
                        mDownloadBean.setDownloadState(DownloadState.CANCELED);
                        mDownloadBean.setCurrentDownloadedSize(0);
                        mDownloadBean.setProgress(0);
                        mDownloadBean.setFileName(mFileName);
                        mDownloadBean.setFilePath(mFilepath);
                        mDownloadBean.setSavedir(mSavedir);
                        mDownloadDBHandler.update(mDownloadBean);
                        onProgress(0);
                        mRange = 0;
                    }
                }

                /*
                 * 如果该任务之前已经下载过，有可能使用户误删了其目录下的临时文件，如果有判断文件夹是否存在
                 */
                if (mDownloadBean.getDownloadState().equals(DownloadState.PAUSE)) {
                    // The partial file was deleted, so a Range offset would point past an empty
                    // file; the same reset forces a full download.
                    if (mFilepath != null && !new File(mFilepath).exists()) {
                        CMBCLog.e(TAG, "download tmp file is deleted : " + mUrl);
                        mDownloadBean.setDownloadState(DownloadState.CANCELED);
                        mDownloadBean.setCurrentDownloadedSize(0);
                        mDownloadBean.setProgress(0);
                        mDownloadBean.setFileName(mFileName);
                        mDownloadBean.setFilePath(mFilepath);
                        mDownloadBean.setSavedir(mSavedir);
                        mDownloadDBHandler.update(mDownloadBean);
                        onProgress(0);
                        mRange = 0;
                    }
                }

                // An empty URL fails at once with its own error code, before anything is written
                // to the database.
                if (TextUtils.isEmpty(mUrl)) {
                    onFailed(100014);
                    return;
                }

                mDownloadBean.setDownloadState(DownloadState.DOWNLOADING);
                // 将新下载的任务写入数据库
                mDownloadDBHandler.insert(mDownloadBean);
                // Sends the stored progress first, so a resumed task shows its saved percentage
                // before any bytes arrive.
                onProgress(mDownloadBean.getProgress());

                boolean ok = false;

                // 判断sd卡是否存在
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    // Each later step runs only if the previous one returned true; each returns
                    // false immediately when a pause or cancel is pending.
                    ok = downloadFile(mUrl);

                    if (ok) {
                        ok = checkMd5Success();
                    }

                    if (ok) {
                        ok = deleteTmpSuffix(mFilepath);
                    }
                } else {
                    // Without mounted external storage, nothing is downloaded and this code is
                    // reported through onFailed below.
                    mErrorCode = 100026;
                }

                CMBCLog.w(TAG, "run end");

                // Cancel takes priority over pause, and pause over the download result; the flag
                // is cleared so the task can be rerun.
                if (mIsCanceled) {
                    onCanceled();
                    mIsCanceled = false;
                } else if (mIsPaused) {
                    onPaused();
                    mIsPaused = false;
                } else {
                    if (ok) {
                        onSuccess();
                    } else {
                        onFailed(mErrorCode);
                    }
                }

            } catch (Exception e) {
                // Exceptions are only logged here; the finally block still clears isRunning.
                CMBCLog.e(TAG, e.getMessage(), e);
            } finally {
                isRunning = false;
            }
        }
    }

    /**
     * With no expected MD5, the check passes. On a mismatch it deletes the file and the database
     * record and zeroes every size, so the next run starts from scratch. On a match it stores the
     * computed hash.
     */
    protected boolean checkMd5Success() {
        if (isNeedExit()) {
            return false;
        }
        if (!TextUtils.isEmpty(mMd5)) {
            String md5 = MD5Utils.getFileMD5(mFilepath);
            CMBCLog.d(TAG, "file is " + mFilepath + "\nmd5 is " + md5 + " \nserver MD5 is " + mMd5);
            boolean ret = mMd5.equalsIgnoreCase(md5);
            if (!ret) {
                mErrorCode = 100020;
                mTotalSize = 0;
                mRange = 0;
                mDownloadBean.setTotalSize(0);
                mDownloadBean.setCurrentDownloadedSize(0);
                mDownloadBean.setProgress(0);
                try {
                    new File(mFilepath).delete();
                } catch (Exception e) {
                    CMBCLog.e(TAG, e.getMessage(), e);
                }
                DownloadDBHandler mDownloadDBHandler = new DownloadDBHandler(mContext);
                mDownloadDBHandler.delete(mUrl);
            } else {
                updateMd5(md5);
            }
            return ret;
        } else {
            return true;
        }
    }

    /**
     * 下载暂停时保存暂停状态
     */
    private void onPaused() {
        // Marks the task PAUSE in both the database and the bean, then tells the listener.
        DownloadDBHandler mDownloadDBHandler = new DownloadDBHandler(mContext);
        mDownloadDBHandler.updateState(mUrl, DownloadState.PAUSE);
        mDownloadBean.setDownloadState(DownloadState.PAUSE);
        CMBCLog.w(TAG, "task onpaused");
        if (mListener != null) {
            mListener.onPaused(mUrl);
        }
    }

    @Override
    protected void onCanceled() {
        // Removes the record first, so a canceled download cannot be resumed later.
        DownloadDBHandler mDownloadDBHandler = new DownloadDBHandler(mContext);
        mDownloadDBHandler.delete(mUrl);
        super.onCanceled();
    }

    @Override
    protected boolean isNeedExit() {
        return mIsPaused || mIsCanceled;
    }

    /**
     * 下载文件
     *
     * @param appUrl url
     * @return 下载是否成功
     */
    @Override
    protected boolean downloadFile(String appUrl) {
        if (isNeedExit()) {
            return false;
        }
        // The file is already complete: for example, mRange 5000 with mTotalSize 5000 returns true
        // without a request. The mRange > 0 test keeps a fresh task, where both values are 0,
        // downloading.
        if (mRange >= mTotalSize && mRange > 0) {
            return true;
        }

        int count = 0;
        long current = 0;
        long start = 0;
        InputStream inputStream = null;
        final int byteSize = 1024;
        byte buffer[] = new byte[byteSize];
        RandomAccessFile output = null;

        try {
            Request.Builder builder = new Request.Builder();
            // An empty URL or the literal text "null" is rejected. The URL is also used as the
            // request tag, which pause uses to cancel the call.
            if (!TextUtils.isEmpty(appUrl) && !"null".equals(appUrl.trim().toLowerCase())) {
                try {
                    builder.url(appUrl).tag(appUrl);
                } catch (IllegalArgumentException e) {
                    mErrorCode = 100025;
                    CMBCLog.e(TAG, e.getMessage(), e);
                    return false;
                }
            } else {
                return false;
            }

            if (mRange > 0) {
                // For example, with 5000 bytes saved the header asks for "bytes=5000-".
                builder.addHeader(KEY_RANGE, "bytes=" + mRange + "-");
            }
            mHttpRequest = builder.build();
            CMBCResponse cmbcResponse = NetClient.sendHttpResponse(mContext, mHttpRequest);

            Response response = cmbcResponse.response;
            // pause may have canceled the call while the request was in flight.
            if (isNeedExit()) {
                return false;
            }

            if (response == null || !response.isSuccessful()) {
                mErrorCode = cmbcResponse.errorCode;
                return false;
            }
            Headers headers = response.headers();
            if (headers != null) {
                mDownloadBean.setHeaders(headers);
                String md5 = headers.get("Content-MD5");
                // The server's Content-MD5 header is used only when no expected MD5 was supplied.
                if (TextUtils.isEmpty(mMd5)) {
                    mMd5 = md5;
                }
            } else {
                mDownloadBean.setHeaders(null);
            }
            // Only a fresh download chooses a new save path; a resumed download keeps writing to
            // the existing mFilepath.
            if (mRange <= 0) { // 续传时沿用已下载部分的文件
                getFileSaveAbsolutePath(mUrl, headers);
            }
            File file = new File(mFilepath);
            output = new RandomAccessFile(file, "rw");
            inputStream = response.body().byteStream();

            if (mTotalSize <= 0) {
                // OkHttp reports -1 when the length is unknown, which falls through to a separate
                // connection that asks for the size.
                mTotalSize = response.body().contentLength();

                if (mTotalSize <= 0) {
                    mTotalSize = getApkFileSize(appUrl);
                }
                DownloadDBHandler mDownloadDBHandler = new DownloadDBHandler(mContext);
                mDownloadDBHandler.updateTotalSize(mUrl, mTotalSize);
                mDownloadBean.setTotalSize(mTotalSize);
            }
            if (inputStream != null) {
                // A status other than 206 means the server ignored Range and is sending the whole
                // file. For example, with mRange 5000 and a 200 response, the file is truncated
                // and writing restarts at offset 0.
                if (mRange > 0 && response.code() != HttpURLConnection.HTTP_PARTIAL) {
                    mRange = 0;
                    output.setLength(0);
                }
                current = mRange;
                output.seek(current);
                while (true) {
                    count = inputStream.read(buffer, 0, buffer.length);
                    if (count <= 0) {
                        break;
                    }


                    if (isNeedExit()) {
                        return false;
                    }
                    output.write(buffer, 0, count);
                    current += count;
                    long now = System.currentTimeMillis();
                    // start begins at 0, so the first chunk always saves progress; after that it
                    // saves only when more than 1000 ms have passed. For example, 2500 of 10000
                    // bytes reports 25.
                    if (now - start > 1000) {
                        start = now;
                        mRange = current;
                        mDownloadBean.setCurrentDownloadedSize(current);
                        DownloadDBHandler mDownloadDBHandler = new DownloadDBHandler(mContext);
                        mDownloadDBHandler.updateDownloadedSize(mUrl, current);
                        onProgress((int) (((float) current / mTotalSize) * 100));
                    }
                }
                // A stream that ends short of the total size falls through to false, leaving
                // mErrorCode unchanged.
                if (current >= mTotalSize) {
                    return true;
                }
            }
        } catch (FileNotFoundException e) {
            CMBCLog.e(TAG, e.getMessage(), e);
            mErrorCode = 100019;
        } catch (IOException e) {
            CMBCLog.e(TAG, e.getMessage(), e);
            mErrorCode = 100007;
        } finally {
            // The file is synced to storage before it is closed, so the bytes on disk match the
            // downloaded size last saved.
            FileUtil.safeClose(inputStream);
            if (output != null) {
                try {
                    output.getFD().sync();
                } catch (IOException e) {
                    CMBCLog.e(TAG, e.getMessage(), e);
                }
            }
            FileUtil.safeClose(output);
        }
        return false;
    }

    /**
     * 从平台获取，服务器没有apk的接收真实大小
     */
    private int getApkFileSize(String downloadUrl) {
        // Opens a second connection with identity encoding so Content-Length counts uncompressed
        // bytes. The result is -1 when that header is missing and 0 when the connection throws.
        URL url;
        int totalSize = 0;
        try {
            url = new URL(downloadUrl);
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestProperty("Accept-Encoding", "identity");
            httpURLConnection.connect();
            int responseCode = httpURLConnection.getContentLength();
            totalSize = responseCode;
            httpURLConnection.disconnect();

        } catch (IOException e) {
            CMBCLog.e(TAG, e.getMessage(), e);
        }
        return totalSize;
    }

    @Override
    protected void onFailed(int errorCode) {
        // The database is marked FAILED before the superclass notifies anyone.
        DownloadDBHandler mDownloadDBHandler = new DownloadDBHandler(mContext);
        mDownloadDBHandler.updateState(mUrl, DownloadState.FAILED);
        super.onFailed(errorCode);
    }

    /**
     * 导致http请求被暂停。
     */
    public void pause() {
        // When pause cancels the call, the read in downloadFile throws IOException; run then sees
        // mIsPaused and reports a pause rather than a failure.
        if (!isRunning) {
            return;
        }
        synchronized (PAUSE_LOCK) {
            mIsPaused = true;
            CMBCLog.w(TAG, "task pause");
        }

        if (mHttpRequest != null) {
            try {
                CMBCLog.w(TAG, "mHttpRequest abort");
                // Cancels by the same URL tag that downloadFile set on the request.
                OkHttpClientFactory.getInstance(mContext).cancelCallsWithTag(mUrl);
                mHttpRequest = null;
            } catch (Exception e) {
                CMBCLog.e(TAG, e.getMessage(), e);
            }
        }
    }

    @Override
    public DownloadState getState() {
        // Returns the bean's state, which run and the callbacks keep in step with the database.
        return mDownloadBean.getDownloadState();
    }

    @Override
    protected void onSuccess() {
        // Writes the whole finished record, including the full size and finish time, before the
        // superclass callback.
        mDownloadBean.setDownloadState(DownloadState.SUCCESS);
        mDownloadBean.setCurrentDownloadedSize(mTotalSize);
        mDownloadBean.setFinishTime(System.currentTimeMillis());
        DownloadDBHandler mDownloadDBHandler = new DownloadDBHandler(mContext);
        mDownloadDBHandler.update(mDownloadBean);

        super.onSuccess();
    }

    @Override
    protected void updateMd5(String updatemd5) {
        // Saves the verified hash to the database before the superclass stores it.
        DownloadDBHandler mDownloadDBHandler = new DownloadDBHandler(mContext);
        mDownloadDBHandler.updateMd5(mUrl, updatemd5);
        super.updateMd5(updatemd5);
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Hashes by URL, so tasks for the same URL land in the same hash bucket.
        return mUrl.hashCode();
    }
}
