/*
 * OkHttp callback that streams a successful response body into a local file and reports the
 * outcome through a Handler. onFailure and onResponse run on OkHttp's thread and only post
 * WHAT_FAILED or WHAT_SUCCESS. DownloadHandler turns those into onFail or onSuc on the Looper of
 * the thread that built this callback.
 */
package com.obnoza.client.net.function.download.callback;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Response;

public class DownloadCallback implements okhttp3.Callback {

    private static final String TAG = "DownloadCallback";
    private File mLocalFile;
    private DownloadHandler mDownloadHandler;

    /**
     * The Handler is created here, so this constructor needs a thread with a Looper, and that
     * thread receives the status callbacks.
     */
    public DownloadCallback(File localFile, IDownloadStatusCb iDownloadCb) {
        mLocalFile = localFile;
        mDownloadHandler = new DownloadHandler(iDownloadCb);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Called when the request could not complete, e.g. no connection or a timeout; no file is
        // opened.
        mDownloadHandler.sendEmptyMessage(DownloadHandler.WHAT_FAILED);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {

        InputStream inputStream = null;
        BufferedInputStream bis = null;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;

        try {
            // Any code outside 200 to 299 counts as failure; e.g. a 404 closes the response and
            // posts WHAT_FAILED without creating the file.
            if (!response.isSuccessful()) {
                Log.i(TAG, "onResponse: HTTP " + response.code());
                response.close();
                mDownloadHandler.sendEmptyMessage(DownloadHandler.WHAT_FAILED);
                return;
            }
            inputStream = response.body().byteStream();
            if (inputStream == null) {
                Log.i(TAG, "onResponse: inputStream 为null");
                mDownloadHandler.sendEmptyMessage(DownloadHandler.WHAT_FAILED);
                return;
            }

            bis = new BufferedInputStream(inputStream);
            Log.i(TAG, "mUniAppLocalFilePath = " + mLocalFile.getAbsolutePath());

            // Opening the stream creates or truncates the file; a missing parent folder throws
            // FileNotFoundException, which is caught below as a failure.
            fos = new FileOutputStream(mLocalFile);
            bos = new BufferedOutputStream(fos);

            // Copies at most 8192 bytes per read until -1 marks the end; e.g. a 20,000-byte body
            // needs at least three reads.
            byte[] buff = new byte[8192];
            int index;
            while ((index = bis.read(buff)) != -1) {
                bos.write(buff, 0, index);
            }
            // Flushing writes the last buffered bytes to the file before success is posted, so the
            // length logged next covers the whole body.
            bos.flush();

            File file = new File(mLocalFile.getAbsolutePath());
            Log.i(TAG, "onResponse: file.length() = " + file.length());
            mDownloadHandler.sendEmptyMessage(DownloadHandler.WHAT_SUCCESS);
        } catch (IOException e) {
            e.printStackTrace();
            mDownloadHandler.sendEmptyMessage(DownloadHandler.WHAT_FAILED);
        } finally {
            // Closing the buffered wrappers also closes the body stream and the file stream they
            // wrap; a close error posts WHAT_FAILED as well.
            try {
                if (bis != null) {
                    bis.close();
                }
                if (bos != null) {
                    bos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                mDownloadHandler.sendEmptyMessage(DownloadHandler.WHAT_FAILED);
            }
        }
    }

    /**
     * Maps posted codes to the status callback; codes other than 100 and 200 are ignored.
     */
    private static class DownloadHandler extends Handler {

        private static final int WHAT_FAILED = 100;
        private static final int WHAT_SUCCESS = 200;

        //下载结束前回调只被这里引用，不能是弱引用（否则可能被回收，结果无人处理）
        private IDownloadStatusCb mCallback;

        public DownloadHandler(IDownloadStatusCb iDownloadCb) {
            mCallback = iDownloadCb;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // A null callback is allowed, and messages are then consumed with no effect.
            IDownloadStatusCb iDownloadStatusCb = mCallback;

            switch (msg.what) {
                case WHAT_FAILED:
                    if (iDownloadStatusCb != null) {
                        iDownloadStatusCb.onFail();
                    }
                    break;
                case WHAT_SUCCESS:
                    if (iDownloadStatusCb != null) {
                        iDownloadStatusCb.onSuc();
                    }
                    break;
            }
        }
    }
}
