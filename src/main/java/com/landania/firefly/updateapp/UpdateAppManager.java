/*
 * Runs an app update as a singleton. init registers a worker whose UpdateAppThread fetches update
 * info on the thread pool, and the result reaches IUpdateAppListener.finish. startUpdate then
 * downloads either the full package or an incremental patch through DownloadManager, and the
 * download events go to the caller's DownloadListener. A finished patch is first merged by
 * MergePatchThread into a cached apk, and that apk's path is reported as the success. mInfo and
 * mIncrFlag are shared by startUpdate, pause, cancel and setUpdateFailed, so those calls only act
 * once update info has arrived.
 */
package com.landania.firefly.updateapp;

import android.content.Context;
import android.os.Bundle;

import com.landania.firefly.ThreadPoolManager;
import com.landania.firefly.config.GlobalConfig;
import com.landania.firefly.download.DownloadListener;
import com.landania.firefly.download.DownloadManager;
import com.landania.firefly.utils.AndroidUtil;
import com.landania.firefly.utils.CMBCLog;
import com.landania.firefly.utils.FileUtil;
import com.landania.firefly.work.WorkManager;
import com.landania.firefly.work.WorkerListener;

import okhttp3.Headers;

public class UpdateAppManager {

	public interface IUpdateAppListener {
		public void finish(int updateType, String desc);
	}

	/**
	 * Update type codes passed to IUpdateAppListener.finish; setUpdateInfo compares the type it
	 * receives against NEED and MUST.
	 */
	public final static int UPDATE_TYPE_NO_NEED = 1;

	public final static int UPDATE_TYPE_NEED = 2;

	public final static int UPDATE_TYPE_MUST = 3;

	static final String BUNDLE_INFO_KEY = "info";

	static final String BUNDLE_MERGE_FILE_PATH_KEY = "merge_file_path";

	static final String WORKER_LOAD_UPDATE_APP = "load_update_app";
	/**
	 * Value the worker messages carry under "msg_what" to identify the fetch result.
	 */
	static final int MSG_UPDATE_APP = 5;

	static final String WORKER_MERGE_PATCH_APP = "merge_patch_app";
	static final int MSG_MERGE_PATCH_SUC = 6;
	static final int MSG_MERGE_PATCH_FAILED = 7;

	private static volatile UpdateAppManager sInstance = null;
	private static final String TAG = UpdateAppManager.class.getSimpleName();
	private static final String PRE_INCR_VERSION = "pre_incr_version";

	private IUpdateAppListener mListener;
	private String mUpdateParams;
	private String mUpdateTransId;
	private Context mContext;
	private String mUrl;
	private UpdateAppThread mUpdateAppThread;
	private MergePatchThread mMergePatchThread;
	private UpdateAppInfo mInfo;
	private DownloadListener mClientDownloadListener;
	private boolean mIncrFlag;
	private String mMergedAppPath;

	/**
	 * Sits between DownloadManager and the caller's listener so a finished patch can be merged
	 * before the caller hears of success.
	 */
	private DownloadListener mDownloadListener = new DownloadListener() {

		@Override
		public void onProgress(String url, int progress) {
			CMBCLog.d(TAG, "progress is " + progress);
			if (mClientDownloadListener != null) {
				mClientDownloadListener.onProgress(url, progress);
			}

		}

		@Override
		public void onSuccess(String url, String fileNameWithPath,
				Headers responseHeaders) {
			CMBCLog.d(TAG, "onSuccess ");
			// 增量包下载完成时先合并，合并后的apk再交给调用方
			if (mClientDownloadListener != null && !mIncrFlag) {
				mClientDownloadListener.onSuccess(url, fileNameWithPath,
						responseHeaders);
			}

			// The merge listener is registered before the worker is started, and the downloaded
			// patch path is handed over in the Bundle.
			if (mContext != null && mIncrFlag) {
				Bundle d = new Bundle();
				d.putString(BUNDLE_MERGE_FILE_PATH_KEY, fileNameWithPath);
				WorkManager.getInstance(mContext).registerWorkListener(
						WORKER_MERGE_PATCH_APP, mMergePatchWorkListener);
				WorkManager.getInstance(mContext).startWorker(
						WORKER_MERGE_PATCH_APP, d);
			}
		}

		@Override
		public void onFailed(String url, int errorCode) {
			CMBCLog.d(TAG, "onFailed ");
			if (mClientDownloadListener != null) {
				mClientDownloadListener.onFailed(url, errorCode);
			}

		}

		@Override
		public void onPaused(String url) {
			CMBCLog.d(TAG, "onPaused ");
			if (mClientDownloadListener != null) {
				mClientDownloadListener.onPaused(url);
			}

		}

		@Override
		public void onMultipled(String url) {
			CMBCLog.d(TAG, "onMultipled ");
			if (mClientDownloadListener != null) {
				mClientDownloadListener.onMultipled(url);
			}

		}

	};

	/* 拉去升级信息 */
	private WorkerListener mUpdateAppWorkListener = new WorkerListener() {

		@Override
		public void onStart(Bundle d) {
			// While a fetch thread exists, a second onStart does not launch another one; the field
			// is cleared in onMessage.
			if (mUpdateAppThread == null) {
				mUpdateAppThread = new UpdateAppThread(mContext, mUrl,
						mUpdateTransId, mUpdateParams);
				ThreadPoolManager.getInstance().execute(mUpdateAppThread);
			}
		}

		@Override
		public void onMessage(Bundle msg) {
			if (msg != null) {
				// Messages without "msg_what" read as -1 and carry no update info.
				int what = msg.getInt("msg_what", -1);
				if (what == MSG_UPDATE_APP) {
					UpdateAppInfo info = msg.getParcelable(BUNDLE_INFO_KEY);
					setUpdateInfo(info);
				}
				// Cleared and unregistered for any non-null message, not only MSG_UPDATE_APP, so a
				// later init can start a fresh fetch.
				mUpdateAppThread = null;
				WorkManager.getInstance(mContext).unregisterWorkerListener(
						WORKER_LOAD_UPDATE_APP);
			}
		}
	};

	/* 合并增量包 */
	private WorkerListener mMergePatchWorkListener = new WorkerListener() {

		@Override
		public void onStart(Bundle d) {
			if (d != null) {
				// Same guard as the fetch thread: at most one merge runs until onMessage clears
				// the field.
				if (mMergePatchThread == null) {
					mMergePatchThread = new MergePatchThread(mContext,
							d.getString(BUNDLE_MERGE_FILE_PATH_KEY),
							mMergedAppPath);
					ThreadPoolManager.getInstance().execute(mMergePatchThread);
				}
			}
		}

		@Override
		public void onMessage(Bundle msg) {
			if (msg != null) {
				int what = msg.getInt("msg_what", -1);
				// Other message values skip the install step but still clear the merge state.
				if (what == MSG_MERGE_PATCH_SUC) {
					handleInstallAppByIncrement(true);
				} else if (what == MSG_MERGE_PATCH_FAILED) {
					handleInstallAppByIncrement(false);
				}
				mMergePatchThread = null;
				WorkManager.getInstance(mContext).unregisterWorkerListener(
						WORKER_MERGE_PATCH_APP);
			}

		}
	};

	/**
	 * On failure the caller gets onFailed with code 100027; on success it gets the merged apk path
	 * under the patch URL, with null headers.
	 */
	private void handleInstallAppByIncrement(boolean result) {
		if (!result) {
			setUpdateFailed(100027);
		} else if (mClientDownloadListener != null) {
			mClientDownloadListener.onSuccess(mInfo.incrUrl, mMergedAppPath, null);
		}
	}

	/**
	 * A null context returns null; double-checked locking on the volatile field builds one
	 * instance, and context arguments on later calls are ignored.
	 */
	public static UpdateAppManager getInstance(Context context) {
		if (context == null) {
			return null;
		}
		if (sInstance == null) {
			synchronized (UpdateAppManager.class) {
				if (sInstance == null) {
					sInstance = new UpdateAppManager(context);
				}
			}
		}
		return sInstance;
	}

	private UpdateAppManager(Context context) {
		// The application context is kept, not whatever context the first caller passed.
		mContext = context.getApplicationContext();
		// 合并后的 apk 放在本应用的缓存目录，其他应用无法替换
		mMergedAppPath = FileUtil.getCacheDir(mContext) + "/merged.apk";
	}

	/**
	 * 初始化参数
	 * 
	 * @param url 调用接口的地址
	 * @param updateTransId 调用接口的transId
	 * @param listener 拉去升级信息回调接口
	 */
	public void init(String url, String updateTransId,
			IUpdateAppListener listener) {
		init(url, updateTransId, null, listener);
	}

	/**
	 * 初始化参数
	 * 
	 * @param url 调用接口的地址
	 * @param updateTransId 调用接口的transId
	 * @param params 业务入参 
	 * @param listener 拉去升级信息回调接口
	 */
	public void init(String url, String updateTransId, String params,
			IUpdateAppListener listener) {
		mUrl = url;
		mUpdateTransId = updateTransId;
		mUpdateParams = params;
		mListener = listener;
		if (mContext != null) {
			WorkManager.getInstance(mContext).registerWorkListener(
					WORKER_LOAD_UPDATE_APP, mUpdateAppWorkListener);
			WorkManager.getInstance(mContext).startWorker(
					WORKER_LOAD_UPDATE_APP, null);
		}
	}

	/**
	 * With null info the listener hears NO_NEED, and mInfo keeps any earlier value.
	 */
	public void setUpdateInfo(UpdateAppInfo info) {
		if (info == null) {
			setUpdate(UPDATE_TYPE_NO_NEED, null);
		} else {
			mInfo = info;
			setUpdate(info.updateType, info.desc);
		}
	}

	public void startUpdate(DownloadListener listener) {
		// Without fetched info nothing happens; a NO_NEED type stores the listener but starts no
		// download.
		if (mInfo != null) {
			mClientDownloadListener = listener;
			if (mInfo.updateType == UPDATE_TYPE_NEED
					|| mInfo.updateType == UPDATE_TYPE_MUST) {
				// The current version is saved before the patch download. If the app is still on
				// version "2.1" at the next startUpdate, initIncrFlag sees "2.1" stored and falls
				// back to the full package.
				if (initIncrFlag()) {
					GlobalConfig.getInstance(mContext).putString(
							PRE_INCR_VERSION,
							AndroidUtil.getAppVersion(mContext));
					DownloadManager.getInstance(mContext).start(mInfo.incrUrl,
							mInfo.incrMD5, mDownloadListener);
				} else {
					// The full package is started with a null checksum, unlike the patch, which
					// passes incrMD5.
					DownloadManager.getInstance(mContext).start(mInfo.url, null,
							mDownloadListener);
				}
			}
		}
	}

	/**
	 * 增量开关打开，且当前版本与上一次增量升级时的版本不相同时，使用增量升级
	 */
	private boolean initIncrFlag() {

		// Reset on every call so pause, cancel and setUpdateFailed follow the most recent choice.
		mIncrFlag = false;
		if (mInfo.incrFlag == UpdateAppInfo.INCR_FLAG_OPEN) {
			// With no stored version the default null never equals the app version, so the first
			// update with the switch open uses the patch.
			if (!AndroidUtil.getAppVersion(mContext).equals(
					GlobalConfig.getInstance(mContext).getString(
							PRE_INCR_VERSION, null))) {
				mIncrFlag = true;
			}
		}
		return mIncrFlag;
	}

	/**
	 * Without a listener the result is dropped.
	 */
	private void setUpdate(int updateType, String desc) {
		if (mListener != null) {
			mListener.finish(updateType, desc);
		}
	}

	public void pause() {
		if (mInfo != null) {
			// Pauses whichever URL the last startUpdate chose.
			if (mIncrFlag) {
				DownloadManager.getInstance(mContext).pause(mInfo.incrUrl);
			} else {
				DownloadManager.getInstance(mContext).pause(mInfo.url);
			}
		}

	}

	public void cancel() {
		if (mInfo != null) {
			if (mIncrFlag) {
				DownloadManager.getInstance(mContext).cancel(mInfo.incrUrl);
			} else {
				DownloadManager.getInstance(mContext).cancel(mInfo.url);
			}
		}
	}

	public void setUpdateFailed(int errorCode) {
		// Reads mInfo directly, so it relies on update info having been set; the patch URL is
		// reported when mIncrFlag is set.
		String url = mInfo.url;
		if (mIncrFlag) {
			url = mInfo.incrUrl;
		}
		if (mClientDownloadListener != null) {
			mClientDownloadListener.onFailed(url, errorCode);
		}
	}

}
