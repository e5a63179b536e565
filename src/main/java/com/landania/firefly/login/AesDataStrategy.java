/*
 * Encrypts and decrypts strings with AES-256 through AESSecurity. The key is held as Base64 text
 * and decoded to raw bytes on every call.
 */
package com.landania.firefly.login;

import android.text.TextUtils;
import android.util.Base64;

import cn.com.landania.mbank.security.AESSecurity;

import com.landania.firefly.utils.CMBCLog;

public class AesDataStrategy implements  DataProcessStrategy {

	private static final String TAG = AesDataStrategy.class.getSimpleName();
	private String mAesKey ;
	public AesDataStrategy(String key){
	  mAesKey = key;
	}
	
	@Override
	public String encryptData(String data) throws Exception{
		// Null or empty input is returned unchanged, so the key is never checked for it.
		if(TextUtils.isEmpty(data)){
			return data;
		}
		// With no key, the method logs an error and returns null instead of throwing.
		if(!TextUtils.isEmpty(mAesKey)){
			return AESSecurity.encrypt256(data, Base64.decode(mAesKey, Base64.DEFAULT));
		}else{
			CMBCLog.e(TAG, "工作秘钥协商失败！");
		}
		return null;
	}
	
	@Override
	public String decryptData(String data) throws Exception{
		if(TextUtils.isEmpty(data)){
			return data;
		}
		if(!TextUtils.isEmpty(mAesKey)){
			return AESSecurity.decrypt256(data, Base64.decode(mAesKey, Base64.DEFAULT));
		}else{
			CMBCLog.e(TAG, "工作秘钥协商失败！");
		}
		return null;
	}
	
	

}
