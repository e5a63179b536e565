package com.landania.firefly.upload;

/**
 * onSuccess and onFailed are called on the upload pool thread, not the main thread.
 */
public interface UploadListener {
	/**
	 * 上传失败
	 * @param code 响应码，无响应时为-1
	 * @param exception
	 */
	void onFailed(int code, Exception exception) ;
	/**
	 * 上传进度
	 * @param progress
	 */
	void onProgress(int progress);
	/**
	 * 上传成功
	 * @param responseBody
	 */
	void onSuccess(String responseBody) ;
	
}
