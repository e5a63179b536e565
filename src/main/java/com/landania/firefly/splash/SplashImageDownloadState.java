/*
 * Downloads a splash image into the app cache and feeds the outcome back into the record's status.
 * handle starts the download, and the listener sets DOWNLOADED or UNDOWNLOAD, then calls handState
 * to move on or retry.
 */
package com.landania.firefly.splash;

import android.content.Context;

import com.landania.firefly.AppManager;
import com.landania.firefly.download.DownloadListener;
import com.landania.firefly.download.DownloadManager;
import com.landania.firefly.utils.FileUtil;

import okhttp3.Headers;

public class SplashImageDownloadState extends SplashImageState {

    private SplashImage mSplashImage;

    private DownloadListener mDownloadListener = new DownloadListener() {
        @Override
        public void onSuccess(String originalUrl, String fileNameWithPath, Headers headers) {
            mSplashImage.path = fileNameWithPath;
            handleResult(true);
        }

        @Override
        public void onFailed(String originalUrl, int resultCode) {
            handleResult(false);
        }

        @Override
        public void onProgress(String originalUrl, int progress) {
        }

        @Override
        public void onPaused(String originalUrl) {
        }

        @Override
        public void onMultipled(String originalUrl) {
        }
    };

    public SplashImageDownloadState(Context context) {
        super(context);
    }

    @Override
    public void handle(SplashImage splashImage) {
        mSplashImage = splashImage;
        // If the network type is not valid for downloading, nothing starts, no callback comes and
        // status stays as it was.
        if (mSplashImage != null && AppManager.getInstance(mContext).isDownloadNetworkTypeValid()) {
            // Raised before starting, so every started attempt counts toward handState's limit of
            // 3.
            mSplashImage.downloadCount++;
            // The file name is a hash key of the URL, so the same URL maps to the same cache file.
            DownloadManager.getInstance(mContext).start(mSplashImage.imgUrl,
                    splashImage.imgMd5,
                    FileUtil.getCacheDir(mContext),
                    FileUtil.strToHashKey(mSplashImage.imgUrl),
                    mDownloadListener);
        }
    }

    private void handleResult(boolean success) {
        if (success) {
            mSplashImage.status = SplashImage.DOWNLOADED;
        } else {
            mSplashImage.status = SplashImage.UNDOWNLOAD;
        }
        if (mDownloadListener != null) {
            mDownloadListener = null;
        }
        mSplashImage.handState(mContext);
    }
}
