/*
 * Finishes the work on one splash image in the background: it refreshes the recorded file size,
 * then either promotes a downloaded image to READY or deletes an expired one's file and database
 * row. The check uses the server time that the manager kept from the init run. Images that stay
 * unexpired are saved and sent back under the process worker.
 */
package com.landania.firefly.splash;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.landania.firefly.utils.CMBCLog;
import com.landania.firefly.utils.FileUtil;
import com.landania.firefly.work.WorkManager;

public class SplashImageProcessThread extends Thread {
	private static final String TAG = SplashImageProcessThread.class.getSimpleName();
	private Context mContext;
	private SplashImage mSplashImage; 
	
	public SplashImageProcessThread(Context context, SplashImage splashImage) {
		mContext = context;
		mSplashImage = splashImage;
	}

	@Override
	public void run() {
		// Refreshed before any branch, so a later save stores the current on-disk size.
		mSplashImage.size = FileUtil.getDirSizeStr(mSplashImage.path);
		
		// Statuses other than DOWNLOADED and EXPIRED get only the size update.
		switch(mSplashImage.status) {
		case SplashImage.DOWNLOADED:
			processDownloadedState();
			break;
		case SplashImage.EXPIRED:
			processExpiredState();
			break;
		}
	}
	
	private void processDownloadedState() {
		boolean isReady = SplashImageManager.getInstance(mContext)
				.checkReady(SplashImageManager.getInstance(mContext).getCurrentTime(),
						mSplashImage.splashStart,
						mSplashImage.splashEnd);
		if(isReady) {
			mSplashImage.status = SplashImage.READY;
		} else {
			// With no server time yet, checkReady is false and checkExpired is true, so the image
			// turns EXPIRED but processExpiredState deletes nothing.
			boolean isExpired = SplashImageManager.getInstance(mContext)
					.checkExpired(SplashImageManager.getInstance(mContext).getCurrentTime(),
							mSplashImage.splashEnd);
			if(isExpired) {
				mSplashImage.status = SplashImage.EXPIRED;
				
				processExpiredState();
			}
		}
		
		// An image outside its window but not yet expired is still saved and sent as DOWNLOADED.
		if(mSplashImage.status != SplashImage.EXPIRED) {
			//更新状态
			saveDb();
			sendMessage();
		}
	}
	
	private void processExpiredState() {
		if(!TextUtils.isEmpty(SplashImageManager.getInstance(mContext).getCurrentTime())) {//只有在已经初始化过广告图片的情况下删除图片
			CMBCLog.d(TAG, "splash image expired : " + mSplashImage.imgId);
			if(TextUtils.isEmpty(mSplashImage.path)) {
				// Without a stored path, the file is looked up in the cache directory under the
				// hash key of its URL.
				mSplashImage.path = FileUtil.getCacheDir(mContext)
						+ "/" + FileUtil.strToHashKey(mSplashImage.imgUrl);
			}
			FileUtil.deleteFile(mSplashImage.path);
			//删除数据库
			SplashImageDbHandler dbHandler = new SplashImageDbHandler(mContext);
			dbHandler.delete(mSplashImage);
		}
	}
	
	private void saveDb() {
		SplashImageDbHandler dbHandler = new SplashImageDbHandler(mContext);
		dbHandler.insert(mSplashImage);
	}
	
	private void sendMessage() {
		Bundle bundle = new Bundle();
		bundle.putParcelable(SplashImageManager.BUNDLE_SPLASH_IMAGE, mSplashImage);
		WorkManager.getInstance(mContext).sendMessageToHost(SplashImageManager.WORKER_SPLASH_IMAGES_PROCESS,
				bundle);
	}
	
}
