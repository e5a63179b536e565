/*
 * Computes SHA-1 and SHA-256 digests of strings through a native helper created once in the static
 * block; if that creation throws, the helper stays null and both methods fail.
 */
package cn.com.landania.mbank.security;

import android.text.TextUtils;

import com.lorvatix.mobile.cmbc.BasicAlgorithmHelper;
import com.lorvatix.mobile.cmbc.CodeException;
import com.lorvatix.mobile.cmbc.CryptoHelperUtil;

public class SHAUtils {
	private static BasicAlgorithmHelper cryptoHelper ;
	
	static{
		
		try {
			cryptoHelper = BasicAlgorithmHelper.createInstance();
		} catch (CodeException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * SHA1摘要
	 * @param in 输入字符串
	 * @return 摘要，输入为空时返回null
	 * @throws CodeException
	 * @throws NullPointerException
	 */
	public static byte[] getSHA1(String in) throws CodeException, NullPointerException {

		// Null or empty input returns null; otherwise the default-charset bytes are hashed, and
		// the helper sends the enum ordinal, SHA1 = 1, to the native side.
		if (!TextUtils.isEmpty(in)) {

			return cryptoHelper.MessageDigest(CryptoHelperUtil.HashType.CRYPTOKIT_HASH_TYPE_SHA1,in.getBytes());

		} 
		
		return null;
	}
	
	/**
	 * SHA256摘要
	 * @param in 输入字符串
	 * @return 摘要，输入为空时返回null
	 * @throws CodeException
	 * @throws NullPointerException
	 */
	public static byte[] getSHA256(String in) throws CodeException, NullPointerException {

		if (!TextUtils.isEmpty(in)) {
			return cryptoHelper.MessageDigest(CryptoHelperUtil.HashType.CRYPTOKIT_HASH_TYPE_SHA256,in.getBytes());
		}
		
		return null;
	}
	

}
