/*
 * Rebuilds the splash image list in the background: cached database rows are loaded, the server's
 * list is merged in by image id and publish date, each status is recomputed from the server time,
 * time window and local file size, and the list is saved and sent to the host. Every step shares
 * the list field, so the database load must come first. Each run ends with one bundle carrying the
 * list, the server time and MSG_FINISH or MSG_FAILED.
 */
package com.landania.firefly.splash;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.landania.firefly.db.DBHandler;
import com.landania.firefly.network.NetClient;
import com.landania.firefly.network.TeslaResponseWithJson;
import com.landania.firefly.utils.CMBCLog;
import com.landania.firefly.utils.FileUtil;
import com.landania.firefly.work.WorkManager;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashImageInitThread extends Thread {
	private static final String TAG = SplashImageInitThread.class.getSimpleName();
	private Context mContext;
	private String mServerUrl;
	private String mTransId;
	private ArrayList<SplashImage> mSplashImages = new ArrayList<SplashImage>();
	private String mCurrentTime;
	
	private static final String JSON_SPLASHINFO = "splashInfo";
	private static final String JSON_CURRENT_TIME = "currentTime";
	
	public SplashImageInitThread(Context context, String serverUrl, String transId) {
		mContext = context;
		mServerUrl = serverUrl;
		mTransId = transId;
	}

	@Override
	public void run() {
		loadFromDb();
		
		loadFromServer();
	}
	
	private void loadFromDb() {
		DBHandler<SplashImage> dbHandler = new SplashImageDbHandler(mContext);
		mSplashImages = (ArrayList<SplashImage>)dbHandler.query();
	}
	
	private void loadFromServer() {
		// With no URL or transaction id, the cached list is sent with MSG_FAILED and keeps the
		// statuses read from the database.
		if(!TextUtils.isEmpty(mServerUrl) && !TextUtils.isEmpty(mTransId)) {
			TeslaResponseWithJson teslaResponse = NetClient.doPost(mContext, mServerUrl,
					mTransId, "");
			if(null != teslaResponse && teslaResponse.isSuccess()) {
				String result = teslaResponse.getOutput();
				parse(result);
				
				processData();
				
				saveDb();
				
				// Only the successful path ends with MSG_FINISH; the return keeps it from also
				// sending MSG_FAILED.
				sendMessage(SplashImageManager.MSG_FINISH);
				return;
			} else {
				CMBCLog.e(TAG, mTransId + "##" + "网络请求失败！");
				
				// A failed request marks every cached image INVALID, so the host counts none of
				// them as ready.
				if(null != mSplashImages) {
					Iterator<SplashImage> iterator = mSplashImages.iterator();
					while(iterator.hasNext()) {
						SplashImage splashImage = iterator.next();
						splashImage.status = SplashImage.INVALID;
					}
				}
			}
		}
		
		sendMessage(SplashImageManager.MSG_FAILED);
	}
	
	private void parse(String result) {
		if(!TextUtils.isEmpty(result)) {
			JSONObject obj;
			try {
				obj = new JSONObject(result);
				// optString yields an empty string when the field is absent, and checkExpired then
				// treats every image as expired in processData.
				mCurrentTime = obj.optString(JSON_CURRENT_TIME);
				JSONArray array = obj.optJSONArray(JSON_SPLASHINFO);
				if(null != array && array.length() > 0) {
					for(int i=0; i<array.length(); i++) {
						JSONObject jsonObj = array.optJSONObject(i);
						SplashImage splashImage = SplashImage.parse(jsonObj);
						updateData(splashImage);
					}
				}
			} catch (JSONException e) {
				CMBCLog.e(TAG, e.getMessage(), e);
			}
		}
	}
	
	/*
	 * 若此pubDate比原来数据的新，则更新
	 */
	private void updateData(SplashImage newSplashImage) {
		// Records whether any cached entry shares the new image id; an unmatched image is appended
		// at the end.
		boolean flag = false;
		Iterator<SplashImage> iterator = mSplashImages.iterator();
		while(iterator.hasNext()) {
			SplashImage splashImage = iterator.next();
			if(!TextUtils.isEmpty(splashImage.imgId)
					&& splashImage.imgId.equals(newSplashImage.imgId)) {
				flag = true;
				
				try {
					// Dates compare as numbers: a cached 100 against a new 200 swaps in the new
					// entry at the list's end, while an equal or older date keeps the cached one.
					if(Long.parseLong(newSplashImage.pubDate)
							> Long.parseLong(splashImage.pubDate)) {
						mSplashImages.remove(splashImage);
						mSplashImages.add(newSplashImage);
					}
				} catch(NumberFormatException e) {
					CMBCLog.e(TAG, e.getMessage(), e);
				}
				// Leaving the loop right after the remove and add keeps the iterator from
				// advancing over the modified list.
				break;
			}
		}
		if(!flag) {
			mSplashImages.add(newSplashImage);
		}
	}
	
	private void saveDb() {
		SplashImageDbHandler dbHandler = new SplashImageDbHandler(mContext);
		dbHandler.insert(mSplashImages);
	}
	
	/*
	 * 操作本地图片
	 */
	private void processData() {
		Iterator<SplashImage> iterator = mSplashImages.iterator();
		while(iterator.hasNext()) {
			SplashImage splashImage = iterator.next();
			
			// Expiry wins over every other status, including one still downloading.
			if(SplashImageManager.getInstance(mContext).checkExpired(mCurrentTime, splashImage.splashEnd)) {
				splashImage.status = SplashImage.EXPIRED;
			} else if(splashImage.status == SplashImage.UNDOWNLOAD){
				//正在下载
			} else {
				boolean flag = SplashImageManager.getInstance(mContext).
						checkReady(mCurrentTime, splashImage.splashStart, splashImage.splashEnd);
				// A file whose size matches but lies outside the time window keeps its current
				// status.
				if(checkSize(splashImage)) {
					//下载已完成
					if(flag && (splashImage.status == SplashImage.READY
							|| splashImage.status == SplashImage.DOWNLOADED)) {
						splashImage.status = SplashImage.READY;
					}
				} else {
					splashImage.status = SplashImage.INVALID;
				}
			}	
		}
	}
	
	/*
	 * 校验文件大小
	 */
	private boolean checkSize(SplashImage splashImage) {
		if(!TextUtils.isEmpty(splashImage.path) && !TextUtils.isEmpty(splashImage.size)) {
			// Sizes compare as strings against FileUtil's figure for the path; an empty path or
			// size fails.
			if(splashImage.size.equals(FileUtil.getDirSizeStr(splashImage.path))) {
				return true;
			}
		}
		return false;
	}
	
	private void sendMessage(int msg) {
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList(SplashImageManager.BUNDLE_SPLASH_IMAGES, mSplashImages);
		if(!TextUtils.isEmpty(mCurrentTime)) {
			bundle.putString(SplashImageManager.BUNDLE_CURRENT_TIME, mCurrentTime);
		}
		bundle.putInt(SplashImageManager.BUNDLE_MSG_WHAT, msg);
		WorkManager.getInstance(mContext).sendMessageToHost(SplashImageManager.WORKER_SPLASH_IMAGES_INIT,
				bundle);
	}
	
}
