/*
 * Encrypts and decrypts strings with AES through AESSecurity, passing the key string as given
 * rather than Base64-decoding it. The cipher variant is chosen on every call from the global
 * AppConfigManager.sAESType.
 */
package com.landania.firefly.login;

import android.text.TextUtils;

import cn.com.landania.mbank.security.AESSecurity;

import com.landania.firefly.AppConfigManager;
import com.landania.firefly.utils.CMBCLog;

public class RandomDataStrategy implements DataProcessStrategy {

	private static final String TAG = RandomDataStrategy.class.getSimpleName();
	/**
	 * The key is public and not final, so callers can replace it, and each call uses the current
	 * value.
	 */
	public String mAesKey ;
	public RandomDataStrategy(String key){
	  mAesKey = key;
	}

	@Override
	public String encryptData(String data) throws Exception{
		// Null or empty input is returned unchanged.
		if(TextUtils.isEmpty(data)){
			return data;
		}
		if(!TextUtils.isEmpty(mAesKey)){
			// AES type 10 uses the 128-bit variant, anything else 256-bit
			if(AppConfigManager.sAESType == 10){
				return AESSecurity.encrypt(data, mAesKey);
			}else{
				return AESSecurity.encrypt256(data, mAesKey);
			}
		}else{
			CMBCLog.e(TAG, "工作秘钥协商失败！");
		}
		// With no key, the method logs an error and returns null.
		return null;
	}

	@Override
	public String decryptData(String data) throws Exception{
		if(TextUtils.isEmpty(data)){
			return data;
		}
		if(!TextUtils.isEmpty(mAesKey)){
          // sAESType is read at call time, so it must hold the same value during decryption as it
          // did during encryption, or the two variants will not match.
          if(AppConfigManager.sAESType == 10){
			return AESSecurity.decrypt(data, mAesKey);
          }else{
			return AESSecurity.decrypt256(data, mAesKey);
          }
		}else{
			CMBCLog.e(TAG, "工作秘钥协商失败！");
		}
		return null;
	}



}
