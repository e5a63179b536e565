/*
 * Reads the signing certificates of the app's own package, hashes the first one with MD5 and
 * formats the digest as colon-separated uppercase hex pairs. checkPublicKey removes the colons and
 * compares the result, ignoring case, with a fixed value, so a read failure, which yields null,
 * counts as a mismatch.
 */
package cn.com.landania.mbank.security;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SigntureUtil {

	/**
	 * 获取签名MD5
	 */
	private static String getSignatureMd5(Signature[] signs)
			throws NoSuchAlgorithmException {
		MessageDigest localMessageDigest = MessageDigest.getInstance("MD5");
		localMessageDigest.update(signs[0].toByteArray());

		return toHexColonString(localMessageDigest.digest());
	}

	/**
	 * 追加一个字节的两位大写十六进制字符
	 */
	private static void appendHexByte(byte b, StringBuffer dest){
		if(dest != null) {
			char hexVal[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
		    // Masking before the shift keeps the index in 0..15 for negative bytes: (byte)0xB1
		    // gives 0xB0 >> 4 = 11, 'B', then 0x01, '1'.
		    dest.append(hexVal[(b & 0xf0) >> 4]);
		    dest.append(hexVal[b & 0x0f]);
		}
	}

	/**
	 * 以 :(冒号) 分隔的十六进制字符序列格式生成签名，如："B1:C0:D7:54"
	 */
	private static String toHexColonString(byte[] sign){
		if(sign == null) return null;
		
		StringBuffer buf = new StringBuffer();
		int len = sign.length;
		// Colons go only between pairs: a 16-byte MD5 gives 32 hex digits and 15 colons, 47
		// characters; an empty array gives an empty string.
		for(int i = 0; i < len; ++i) {
			appendHexByte(sign[i], buf);
			if(i < len - 1) {
				buf.append(":");
			}
		}
		return buf.toString();
	}
	
	/**
	 * 校验公钥
	 * @param context Context
	 * @return boolean
	 */
	public static boolean checkPublicKey(Context context) {
		String pubkeyMd5 = getPublicKey(context);
		Log.i("SigntureUtil", "pubkeyMd5:"+pubkeyMd5);
		return null != pubkeyMd5
                &&"e6a81c9a3c88040678ae615f063d14d0".equalsIgnoreCase(pubkeyMd5.replace(":", ""));
	}

	public static String getPublicKey(Context context) {
		String pubkeyMd5 = null;
		try {
			// 获取提供的签名
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(),
							PackageManager.GET_SIGNATURES);

			Signature[] signs = packageInfo.signatures;
			// 实际编译的包的签名
			if (signs != null) {
				// An empty signatures array makes signs[0] throw, which the general catch turns
				// into a null result.
				pubkeyMd5 = SigntureUtil.getSignatureMd5(signs);
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("SigntureUtil","check sign error", e);
		} catch (Exception e) {
			Log.e("SigntureUtil","check sign error", e);
		}
		return pubkeyMd5;
	}
}
