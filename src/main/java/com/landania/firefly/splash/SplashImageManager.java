/*
 * Singleton that drives the splash image workers and collects the images ready to show. init
 * registers two listeners with WorkManager and starts the init worker. The init listener runs
 * SplashImageInitThread once on a five-thread pool; when its message arrives, the listener keeps
 * the server time, gathers READY images and calls handState on each. The process listener runs one
 * SplashImageProcessThread per image and gathers those that come back READY.
 */
package com.landania.firefly.splash;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.landania.firefly.utils.CMBCLog;
import com.landania.firefly.work.WorkManager;
import com.landania.firefly.work.WorkerListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SplashImageManager {
	private static final String TAG = SplashImageManager.class.getSimpleName();
	
	public static final String WORKER_SPLASH_IMAGES_INIT = "splash_images_init";
	public static final String WORKER_SPLASH_IMAGES_PROCESS = "splash_images_process";
	
	
	public static final String BUNDLE_SPLASH_IMAGE = "splash_image";
	public static final String BUNDLE_SPLASH_IMAGES = "splash_images";
	public static final String BUNDLE_CURRENT_TIME = "current_time";
	public static final String BUNDLE_MSG_WHAT = "msg_what";
	
	public static final int MSG_FAILED = 1;
	public static final int MSG_FINISH = 2;
	
	public static final int MAX_DOWNLOAD_TIMES = 3;
	
	private volatile static SplashImageManager sInstance;
	private Context mContext;
	private String mServerUrl;
	private String mTransId;
	private SplashImageInitThread mSplashImageInitThread;
	private ExecutorService mExecutorService;
	private ArrayList<SplashImage> mReadyImages;
	private String mCurrentTime;
	
	//图片管理worker，控制广告图片资源请求,解析
	private WorkerListener mSplashImageInitListener = new WorkerListener() {

		@Override
		public void onStart(Bundle args) {
			// Only the first start queues an init thread; later starts find the field already set.
			if(null == mSplashImageInitThread) {
				mSplashImageInitThread = new SplashImageInitThread(mContext, mServerUrl, mTransId);
				// Runs through the executor, so the thread's run method executes on a pool thread
				// rather than its own.
				mExecutorService.execute(mSplashImageInitThread);
			}
		}

		@Override
		public void onMessage(Bundle args) {
			if(null != args) {
				ArrayList<SplashImage> splashImages = args.getParcelableArrayList(BUNDLE_SPLASH_IMAGES);
				// Kept for SplashImageProcessThread, which reads it through getCurrentTime.
				mCurrentTime = args.getString(BUNDLE_CURRENT_TIME);
				
				Iterator<SplashImage> iterator = splashImages.iterator();
				while(iterator.hasNext()) {
					SplashImage splashImage = iterator.next();
					if(splashImage.status == SplashImage.READY) {
						mReadyImages.add(splashImage);
					}
					splashImage.handState(mContext);
				}
				
				// A missing code reads as -1, which leaves the listener registered.
				int msg = args.getInt(BUNDLE_MSG_WHAT, -1);
				if(msg == MSG_FAILED || msg == MSG_FINISH) {
					// Either end code means the init thread has sent its one message.
					WorkManager.getInstance(mContext).unregisterWorkerListener(WORKER_SPLASH_IMAGES_INIT);
				}
			}
		}
		
	};
	
	//图片操作worker
	private WorkerListener mSplashImageProcessListener = new WorkerListener() {

		@Override
		public void onStart(Bundle args) {
			if(null != args) {
				SplashImage splashImage = args.getParcelable(BUNDLE_SPLASH_IMAGE);
				mExecutorService.execute(new SplashImageProcessThread(mContext, splashImage));
			}
		}

		@Override
		public void onMessage(Bundle args) {
			if(null != args) {
				SplashImage splashImage = args.getParcelable(BUNDLE_SPLASH_IMAGE);
				if(splashImage.status == SplashImage.READY) {
					mReadyImages.add(splashImage);
				}
			}
		}
		
	};
	
	private SplashImageManager(Context context) {
		// Holding the application context keeps the singleton from pinning an activity.
		mContext = context.getApplicationContext();
	}

	public static SplashImageManager getInstance(Context context) {
		// A null context yields null rather than a manager, so callers must check.
		if(null == context) {
			return null;
		}
		// Double-checked locking on the volatile field creates exactly one instance across
		// threads.
		if(null == sInstance) {
			synchronized(SplashImageManager.class) {
				if(null == sInstance) {
					sInstance = new SplashImageManager(context);
				}
			}
		}
		
		return sInstance;
	}
	
	public void init(String serverUrl, String transId) {
		mServerUrl = serverUrl;
		mTransId = transId;
		// The ready list and executor are created here, so init must run before any worker starts
		// or any message arrives.
		mReadyImages = new ArrayList<SplashImage>();
		
		mExecutorService = Executors.newFixedThreadPool(5);
		
		if(null != mContext) {
			WorkManager.getInstance(mContext).registerWorkListener(WORKER_SPLASH_IMAGES_INIT, mSplashImageInitListener);
			WorkManager.getInstance(mContext).registerWorkListener(WORKER_SPLASH_IMAGES_PROCESS,
					mSplashImageProcessListener);
			WorkManager.getInstance(mContext).startWorker(WORKER_SPLASH_IMAGES_INIT, null);
		}
	}
	
	/*
	 * 校验广告图片是否可以展示
	 */
	public boolean checkReady(String currTime, String startTime, String endTime) {
		if(!TextUtils.isEmpty(currTime)
				&& !TextUtils.isEmpty(startTime)
				&& !TextUtils.isEmpty(endTime)) {
			try {
				// Both bounds are inclusive: current 150 with window 100 to 150 is ready, but 151
				// is not; empty or non-numeric values give false.
				if(Long.parseLong(currTime) >= Long.parseLong(startTime)
						&& Long.parseLong(currTime) <= Long.parseLong(endTime)) {
					return true;
				}
			} catch(NumberFormatException e) {
				CMBCLog.e(TAG, e.getMessage(), e);
			}
		}
		
		return false;
	}
	
	/*
	 * 校验是否过期
	 */
	public boolean checkExpired(String currTime, String endTime) {
		// Empty or non-numeric input counts as expired, the opposite default from checkReady.
		if(!TextUtils.isEmpty(currTime)
				&& !TextUtils.isEmpty(endTime)) {
			try {
				// Strictly later than the end: with end 150, the image is expired at 151 but not
				// at 150.
				if(Long.parseLong(currTime) > Long.parseLong(endTime)) {
					return true;
				}
				return false;
			} catch(NumberFormatException e) {
				CMBCLog.e(TAG, e.getMessage(), e);
				return true;
			}
		}
		
		return true;
	}
	
	public String getCurrentTime() {
		return mCurrentTime;
	}
	
	public ArrayList<SplashImage> getReadyImages() {
		// Returns the live list that both listeners append to, not a copy.
		return mReadyImages;
	}
	
}
