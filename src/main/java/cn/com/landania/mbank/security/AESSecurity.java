package cn.com.landania.mbank.security;

import android.util.Base64;

import com.lorvatix.mobile.cmbc.BasicAlgorithmHelper;
import com.lorvatix.mobile.cmbc.CodeException;
import com.lorvatix.mobile.cmbc.CryptoHelperUtil;

import java.nio.charset.StandardCharsets;

/**
 * AES of text with the bank server: AES-ECB with PKCS#7 padding (CryptoKit's
 * SymmetryEncryptByAES_ECB), UTF-8 text, Base64 ciphertext (no line breaks).
 * encrypt/decrypt use AES-128 (a 16-character key), the *256 variants AES-256 (32 characters or bytes).
 */
public class AESSecurity {

	private static BasicAlgorithmHelper cryptoHelper;

	/**
	 * One helper is created on first use and then shared. The method is synchronized so two first
	 * callers don't both create one. If createInstance throws, the field stays null and the next
	 * call tries again.
	 */
	private static synchronized BasicAlgorithmHelper helper() throws CodeException {
		if (cryptoHelper == null) {
			cryptoHelper = BasicAlgorithmHelper.createInstance();
		}
		return cryptoHelper;
	}

	public static String encrypt(String data, String key) throws Exception {
		// The key is the string's UTF-8 bytes. A 16-character ASCII key gives the 16 bytes AES-128
		// needs, but each non-ASCII character takes two or more bytes.
		return encrypt(data, key.getBytes(StandardCharsets.UTF_8), CryptoHelperUtil.SymmetryType.CRYPTOKIT_SYMMETRY_ALG_TYPE_AES_128_ECB);
	}

	public static String decrypt(String data, String key) throws Exception {
		return decrypt(data, key.getBytes(StandardCharsets.UTF_8), CryptoHelperUtil.SymmetryType.CRYPTOKIT_SYMMETRY_ALG_TYPE_AES_128_ECB);
	}

	public static String encrypt256(String data, String key) throws Exception {
		return encrypt256(data, key.getBytes(StandardCharsets.UTF_8));
	}

	public static String decrypt256(String data, String key) throws Exception {
		return decrypt256(data, key.getBytes(StandardCharsets.UTF_8));
	}

	public static String encrypt256(String data, byte[] key) throws Exception {
		return encrypt(data, key, CryptoHelperUtil.SymmetryType.CRYPTOKIT_SYMMETRY_ALG_TYPE_AES_256_ECB);
	}

	public static String decrypt256(String data, byte[] key) throws Exception {
		return decrypt(data, key, CryptoHelperUtil.SymmetryType.CRYPTOKIT_SYMMETRY_ALG_TYPE_AES_256_ECB);
	}

	private static String encrypt(String data, byte[] key, CryptoHelperUtil.SymmetryType type) throws CodeException {
		byte[] cipher = helper().SymmetryEncryptByAES_ECB(data.getBytes(StandardCharsets.UTF_8), key, type);
		return Base64.encodeToString(cipher, Base64.NO_WRAP);
	}

	private static String decrypt(String data, byte[] key, CryptoHelperUtil.SymmetryType type) throws CodeException {
		// DEFAULT decoding reads the NO_WRAP text that encrypt writes. Malformed Base64 throws
		// IllegalArgumentException, which is unchecked and is not a CodeException.
		byte[] plain = helper().SymmetryDecryptByAES_ECB(Base64.decode(data, Base64.DEFAULT), key, type);
		return new String(plain, StandardCharsets.UTF_8);
	}
}
