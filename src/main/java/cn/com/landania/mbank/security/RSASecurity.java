/*
 * Performs RSA encryption, decryption and signature checks through static methods: encryption and
 * verification run through a native helper, while decryption runs through one JCE
 * RSA/ECB/PKCS1Padding cipher. The static initializer sets both shared fields once, asking for the
 * BC provider first and falling back to the default provider through initDefault. Keys arrive as
 * key objects or as Base64 text, which getPrivateKey and getPublicKey parse from PKCS#8 and X.509
 * bytes. PublicKeyUtils.convertPublicKey turns decoded bytes into a key, and an RSA key into bytes
 * for the native calls.
 */
package cn.com.landania.mbank.security;

import android.text.TextUtils;
import android.util.Base64;

import com.lorvatix.mobile.cmbc.BasicAlgorithmHelper;
import com.lorvatix.mobile.cmbc.CodeException;
import com.lorvatix.mobile.cmbc.CryptoHelperUtil;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RSASecurity {

	private static Cipher rsaCipher;

	private static BasicAlgorithmHelper cryptoHelper ;


	static{

		// A missing algorithm or BC provider leads to initDefault, which also creates the helper,
		// since the helper line was skipped when getInstance threw. A padding failure is only
		// printed and leaves both fields null. A CodeException leaves rsaCipher set but
		// cryptoHelper null.
		try {
			rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
			cryptoHelper = BasicAlgorithmHelper.createInstance();
			
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			initDefault();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
			initDefault();
		} catch (CodeException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Same transformation without naming a provider; any failure is printed and leaves the field
	 * unset.
	 */
	private static void initDefault() {
		try {
			rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cryptoHelper = BasicAlgorithmHelper.createInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	//RSA签名验证
	public static boolean RSAVerify(String content, String key,String signedString, CryptoHelperUtil.HashType hashType)
			throws InvalidKeySpecException, NoSuchAlgorithmException, CodeException {

		// Empty content counts as a failed check, but an empty key or signature throws the
		// unchecked SecurityException.
		if (TextUtils.isEmpty(content)) {
			return false;
		}else if (TextUtils.isEmpty(key)) {
			throw new SecurityException("key is null!");
		} else if(TextUtils.isEmpty(signedString)) {
			throw new SecurityException("publicSign is null!");
		}
		
		// The key is parsed and cast to RSAPublicKey, so a non-RSA key fails with
		// ClassCastException, then converted back to bytes for the native verifier.
		// content.getBytes() uses the platform default charset.
		RSAPublicKey rsaKey = (RSAPublicKey) PublicKeyUtils.convertPublicKey(Base64.decode(key, Base64.NO_WRAP));
		return cryptoHelper.RSAVerifyByPublicKey(content.getBytes(), PublicKeyUtils.convertPublicKey(rsaKey), Base64.decode(signedString, Base64.NO_WRAP), hashType);
    	

	}



	/**
	 * RSA解密
	 * @param privKey Base64编码的PKCS#8私钥
	 * @param cipherText Base64编码的密文
	 * @return 明文，失败返回null
	 */
	public static String decrypt(String privKey, String cipherText) {

		// Any failure, bad Base64 key text included, ends in these catches and the method returns
		// null, so callers must check for null.
		try {
			rsaCipher.init(javax.crypto.Cipher.DECRYPT_MODE, getPrivateKey(privKey));
			byte[] bytes = rsaCipher.doFinal(Base64.decode(cipherText, Base64.DEFAULT));
			return new String(bytes);

		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * RSA解密
	 * @param privKey 私钥
	 * @param cipherText Base64编码的密文
	 * @return 明文，失败返回null
	 */
	public static String decrypt(PrivateKey privKey, String cipherText) {

		// Same flow without key parsing, but only cipher exceptions are caught; invalid Base64
		// throws IllegalArgumentException to the caller.
		try {
			rsaCipher.init(javax.crypto.Cipher.DECRYPT_MODE, privKey);
			byte[] bytes = rsaCipher.doFinal(Base64.decode(cipherText, Base64.DEFAULT));
			return new String(bytes);

		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String encrypt(String plainText, String publicKeyString) throws NoSuchAlgorithmException, CodeException, InvalidKeySpecException, NullPointerException {

		// Null or empty plaintext is returned unchanged rather than encrypted.
		if (TextUtils.isEmpty(plainText)) {

			return plainText;

		} else if (TextUtils.isEmpty(publicKeyString)) {

			throw new SecurityException("public key path is null!");
		} 
		
		PublicKey pubKey = PublicKeyUtils.convertPublicKey(Base64.decode(publicKeyString, Base64.DEFAULT));
		
		return Base64.encodeToString(cryptoHelper.RSAEncrypt(plainText.getBytes(), 
				PublicKeyUtils.convertPublicKey((RSAPublicKey) pubKey)), Base64.NO_WRAP);
		
	}


	public static String encrypt(String plainText,PublicKey pubKey)
			throws CodeException, SecurityException, NullPointerException {

		if (TextUtils.isEmpty(plainText)) {
			return plainText;
		} else if (pubKey == null){
			throw new SecurityException("RSA Public Key is null!");
		} 
		
		// Returns Base64 DEFAULT, which wraps lines at 76 characters and ends with a newline,
		// while the String-key overload uses NO_WRAP.
		return Base64.encodeToString(cryptoHelper.RSAEncrypt(plainText.getBytes(), PublicKeyUtils.convertPublicKey((RSAPublicKey) pubKey)), Base64.DEFAULT);
	}


	/**
	 * Output is Base64 DEFAULT text with line breaks, the form getPrivateKey and getPublicKey
	 * decode.
	 */
	public static String getKeyString(Key key) throws Exception {
		byte[] keyBytes = key.getEncoded();
		String s = new String(Base64.encode(keyBytes, Base64.DEFAULT), "UTF-8");
		return s;
	}




	/**
	 * Expects Base64 of PKCS#8 bytes; malformed input throws from decode or generatePrivate.
	 */
	public static PrivateKey getPrivateKey(String key) throws Exception {
		// 通过PKCS#8编码的Key指令获得私钥对象
		byte[] keyBytes = Base64.decode(key,Base64.DEFAULT);
		
		PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(keyBytes);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		PrivateKey privateKey = keyFactory.generatePrivate(pkcs8KeySpec);
		return privateKey;
	}

	public static PublicKey getPublicKey(String key) throws Exception {
		byte[] keyBytes = Base64.decode(key,Base64.DEFAULT);
		
		X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keyBytes);
		KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		PublicKey publicKey = keyFactory.generatePublic(x509KeySpec);
		return publicKey;
	}


}
