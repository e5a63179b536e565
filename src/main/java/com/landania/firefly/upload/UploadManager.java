/*
 * Queues multipart file uploads on a fixed pool of ten worker threads and reports each outcome to
 * an UploadListener. Every start overload leads into one of two methods that build an
 * UploadThread, record it in mUploadTask and hand it to the pool. Each task's run builds the form
 * body, posts it synchronously through a client from OkHttpClientFactory and calls the listener
 * from the worker thread. Each request carries a tag, the file path for one file or the URL for a
 * map of files; cancel and cancelAllTask pass that same tag to the factory to abort calls.
 */
package com.landania.firefly.upload;

import android.content.Context;
import android.text.TextUtils;

import com.landania.firefly.AppConfigManager;
import com.landania.firefly.network.OkHttpClientFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class UploadManager{


	private Context mContext;
	
	/**
	 * Every started task is appended here, and cancel, cancelAllTask and checkTask search this
	 * list by URL or file path.
	 */
	private List<UploadThread> mUploadTask = new ArrayList<UploadThread>();
	private ExecutorService mExecutorService;
	
	/**
	 * Pool size: at most ten uploads run at once, and later ones wait in the executor's queue.
	 */
	private int sThreads = 10;
	/**
	 * Form field name for the extra JSON part; each task reads it when it runs, so a change
	 * through setUploadInfoKey reaches tasks that have not yet reached that step.
	 */
	private String mUploadInfoKey = "uploadInfo";
	
	private UploadManager(Context context){
		// Keeps the application context, so the singleton holds no reference to the caller's
		// Activity.
		mContext = context.getApplicationContext();
		mExecutorService = Executors.newFixedThreadPool(sThreads);
	}
	
	private static UploadManager mInstance;
	/**
	 * 获取上传的实例，context为空时返回null
	 * @param context
	 * @return UploadManager
	 */
	public static UploadManager getInstance(Context context){
		// Only the first non-null context creates the instance; later calls ignore their context
		// and return the same object.
		if(context == null ){
			return null;
		}
		// Double-checked locking: the lock is taken only while the instance is still null.
		if(mInstance == null){
			synchronized ( UploadManager.class) {
				if(mInstance == null){
					mInstance = new UploadManager(context);
				}
			}
		}
		return mInstance;
	}
	/**
	 * 上传单个文件
	 * @param key
	 * @param fileName
	 * @param filePath
	 * @param url
	 * @param listener
	 */
	public void start(String key, String fileName, String filePath, String url,
			UploadListener listener){
		// An empty string means no info part is sent, because run skips mParams when
		// TextUtils.isEmpty is true.
		start(key, fileName, filePath, url, "", listener);
	}
	/**
	 * 上传单个文件
	 * @param key
	 * @param fileName
	 * @param filePath
	 * @param url
	 * @param jsonParam
	 * @param listener
	 */
	public void start(String key,String fileName,String filePath,String url,JSONObject jsonParam,
			UploadListener listener){
		// A null JSONObject stays null here, which run treats like an empty string and so sends no
		// info part.
		String jsonStr = null;
		if(jsonParam != null) {
			jsonStr = jsonParam.toString();
		}
		start(key, fileName, filePath, url, jsonStr, listener);
	}
	
	/**
	 * 上传单个文件
	 * @param key
	 * @param fileName
	 * @param filePath
	 * @param url
	 * @param jsonParam
	 * @param listener
	 */
	public void start(String key,String fileName,String filePath,String url,String jsonParam,
			UploadListener listener){
		// The task is recorded before it is submitted, so cancel can find it while it still waits
		// in the queue.
		UploadThread task = new UploadThread(key,fileName,filePath,url,jsonParam,listener,mContext);
		mUploadTask.add(task);
		mExecutorService.execute(task);
	}
	
	/**
	 * 上传多个文件
	 * @param key
	 * @param files
	 * @param url
	 * @param listener
	 */
	public void start(String key, Map<String, String> files, String url, UploadListener listener){
		start(key, files, url, "", listener);
	}
	/**
	 * 上传多个文件
	 * @param key
	 * @param files
	 * @param url
	 * @param jsonParam
	 * @param listener
	 */
	public void start(String key,Map<String, String> files,String url,JSONObject jsonParam, 
			UploadListener listener){
		String jsonStr = null;
		if(jsonParam != null) {
			jsonStr = jsonParam.toString();
		}
		start(key,files,url,jsonStr,listener);
	}
	
	
	
	/**
	 * 上传多个文件
	 * @param key
	 * @param files
	 * @param url
	 * @param jsonParam
	 * @param listener
	 */
	public void start(String key,Map<String, String> files,String url,String jsonParam, 
			UploadListener listener){
		
		// Defaults isMultiName to false, so every file part goes under the single field name key.
		start(key,files,false, url, jsonParam, listener);
	}
	
	
	/**
	 * 上传多个文件
	 * @param key
	 * @param files
	 * @param isMultiName  true代表一个requestBody.addFormDataPart()的name值为文件的key
	 * @param url
	 * @param jsonParam
	 * @param listener
	 */
	public void start(String key, Map<String, String> files, boolean isMultiName,
			String url,String jsonParam, UploadListener listener){
		
		UploadThread task = new UploadThread(key,files,isMultiName,url, jsonParam,listener, mContext);
		mUploadTask.add(task);
		mExecutorService.execute(task);
	}
	
	

    /**
     * 
     * 文件上传的线程
     */
	private class UploadThread extends Thread{
		private String mKey;
		private String mFileName;
		private String mUrl;
		private String mFilePath;
		private UploadListener mUploadListener;
		private Context mContext;
		private String mParams;
		private Map<String, String> mFiles;
		private boolean mIsCanceled = false;
		private boolean mIsMultiName = false;
		
	

		public UploadThread(String key, String fileName, String filePath, String url, String params,
				UploadListener uploadListener,Context context) {
			// A null or empty key falls back to the field name "file".
			if(TextUtils.isEmpty(key)){
				mKey = "file";
			}else{
				mKey = key;
			}
			mFileName = fileName;
			mFilePath = filePath;
			mUrl = url;
			mUploadListener = uploadListener;
			mParams = params;
			mContext = context;
		}
		
		
		
		

		/**
		 * 
		 * @param key
		 * @param files
		 * @param isMultiName true代表一个requestBody.addFormDataPart()的name值为文件的key
		 * @param url
		 * @param params
		 * @param uploadListener
		 * @param context
		 */
		public UploadThread(String key,Map<String, String> files,boolean isMultiName, String url,
				String params, UploadListener uploadListener,Context context) {
			if(TextUtils.isEmpty(key)){
				mKey = "file";
			}else{
				mKey = key;
			}
			// A non-null map is what switches run and cancel into multi-file mode; mFilePath stays
			// null in that case.
			mFiles = files;
			mUrl = url;
			mParams = params;
			mUploadListener = uploadListener;
			mContext = context;
			mIsMultiName = isMultiName;
		}





		public UploadThread(String key,Map<String, String> files, String url,
				String params, UploadListener uploadListener,Context context) {
			this(key, files, false, url, params, uploadListener, context);
		}





		@Override
		public void run() {
			Response response = null;
			try {
				// A client is obtained for every run from the factory, using the current
				// isNetworkSmMode setting.
				OkHttpClient okHttpClient = OkHttpClientFactory.getInstance(mContext).makeOkHttpClient(AppConfigManager.isNetworkSmMode());
				MultipartBody.Builder builder = new MultipartBody.Builder();
				builder.setType(MultipartBody.FORM);
				if(mFiles != null){
					Set<Map.Entry<String, String>> entrySet = mFiles.entrySet();
					// Each map key is the uploaded file name and its value the path; entries whose
					// file does not exist are skipped without error.
					for(Map.Entry<String, String> entry : entrySet){
						String filePath = entry.getValue();
						File file = new File(filePath);
						if (file.exists()) {
							// With isMultiName each part's field name is the map key, e.g.
							// {"a.jpg": "/sdcard/a.jpg"} gives field a.jpg and file name a.jpg;
							// otherwise all parts share mKey.
							if(mIsMultiName){
								builder.addFormDataPart(entry.getKey() , entry.getKey(),
										RequestBody.create(MultipartBody.FORM, file));
							}else{
								builder.addFormDataPart(mKey , entry.getKey(),
										RequestBody.create(MultipartBody.FORM, file));
							}
							
						}
						
					}
				}else{
					File file = new File(mFilePath);
					if (file.exists()) {
						builder.addFormDataPart(mKey,mFileName,
								RequestBody.create(MultipartBody.FORM, file));
					} else {
						// Unlike the map case, a missing single file aborts the upload and reaches
						// onFailed with code -1 through the catch below.
						throw new FileNotFoundException("upload file not found : " + file.getAbsolutePath());
					}
				}
				if (!TextUtils.isEmpty(mParams)) {
					// Looks up the singleton at run time to read the current info key.
					builder.addFormDataPart(UploadManager.getInstance(mContext).getUploadInfoKey(), mParams);
				}
				RequestBody requestBody = builder.build();
				// The body is wrapped together with the listener, and the wrapper, not the raw
				// body, is what gets posted.
				ProgressRequestBody progressRequestBody = new ProgressRequestBody(requestBody, mUploadListener) ;
				Request request;
				// The tag must match what cancel passes to cancelCallsWithTag: the URL for a map
				// upload, the file path for a single file.
				if(mFiles != null){
					request = new Request.Builder().url(mUrl).tag(mUrl).post(progressRequestBody).build();
				}else{
					request = new Request.Builder().url(mUrl).tag(mFilePath).post(progressRequestBody).build();
				}
				
				// execute blocks this worker until the response arrives, so the listener callbacks
				// below run on this pool thread, not the UI thread.
				response = okHttpClient.newCall(request).execute();
				if (null != response && response.isSuccessful()) {// 发送完毕后运行在当前线程中
					mUploadListener.onSuccess(response.body().string());
				} else if (null != response) {
					// A non-success response reports its HTTP code along with a new exception
					// naming that code.
					mUploadListener.onFailed(response.code(), new Exception("upload failed, http code : " + response.code()));
				}
			} catch (Exception e) {
				e.printStackTrace();
				// If the failure came after a response was obtained, such as while reading the
				// body, its code is reported; otherwise -1.
				if(response != null){
					mUploadListener.onFailed(response.code(), e);
				}else{
					mUploadListener.onFailed(-1, e);
				}
			} 
		}
			
		public void cancel(){
			// Locks on the class object, so cancels of different tasks run one at a time.
			synchronized (UploadThread.class) {
				if(mFiles == null){
					OkHttpClientFactory.getInstance(mContext).cancelCallsWithTag(mFilePath);
				}else{
					OkHttpClientFactory.getInstance(mContext).cancelCallsWithTag(mUrl);
				}
				
				// This flag is the value that checkTask reports for the task.
				mIsCanceled = true;
				this.interrupt();
			}
		}
	}
	
	/**
	 * 取消所有文件上传任务
	 */
	public void cancelAllTask(){
		for(UploadThread task : mUploadTask){
			task.cancel();
		}
	}
    
	
	/**
	 * 取消某个url或文件地址对应的文件上传任务
	 * @param tag
	 */
	public void cancel(String tag){
		// An empty or null tag cancels nothing.
		if(TextUtils.isEmpty(tag)){
			return;
		}
		for(UploadThread task : mUploadTask){
			// A tag may match either the URL or the file path, so one URL can cancel several tasks
			// at once.
			if(tag.equals(task.mUrl)|| tag.equals(task.mFilePath)){
				task.cancel();
			}
		}
	}
	
	
	
	/**
	 * 检查某个url对应的文件上传任务是否取消
	 * @param url
	 * @return boolean
	 */
	public boolean checkTask(String url){
		// Returns true when the URL is empty or no task has it; otherwise the flag of the first
		// task with that URL decides.
		if(TextUtils.isEmpty(url)){
			return true;
		}
		for(UploadThread task : mUploadTask){
			if(url.equals(task.mUrl)){
				return task.mIsCanceled;
			}
		}
		return true;
	}
	
	/**
	 * 设置上传附加信息的表单key，默认为uploadInfo
	 * @param key
	 */
	public void setUploadInfoKey(String key){
		mUploadInfoKey = key;
	}
	/**
	 * 获取上传附加信息的表单key
	 * @return String
	 */
	public String getUploadInfoKey(){
		return mUploadInfoKey;
	}
}
