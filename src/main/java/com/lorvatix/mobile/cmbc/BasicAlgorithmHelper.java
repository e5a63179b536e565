/*
 * Wraps a native crypto library behind an object that owns one native handle, obtained in
 * createInstance and passed first to each native call. The digest, encryption, decryption and hash
 * methods share one pattern: check arguments and throw CodeException with ERROR_INVALID_PARAMETER
 * for null or empty input, call the native entry, turn a non-zero JniResult error code into a
 * CodeException carrying that code, otherwise return the byte result. The two verify methods
 * return the native boolean directly. Enum arguments cross as ordinal() values, and finalize hands
 * the handle to a native release entry.
 */
package com.lorvatix.mobile.cmbc;

import android.os.Environment;
import android.text.TextUtils;

import java.io.Serializable;

public class BasicAlgorithmHelper implements Serializable{
	protected static final String VERSION = "v3.1.0.1";
	/**
	 * Direction flags for the single native AES-ECB entry shared by the two AES-ECB methods.
	 */
	private static final int AES_ECB_ENCRYPT = 0;
	private static final int AES_ECB_DECRYPT = 1;
	private static final long serialVersionUID = 1L;
	/**
	 * Zero until createInstance stores the value from the native side.
	 */
	private long handle = 0L;

	/**
	 * Private, so instances come only from createInstance, which sets the handle.
	 */
	private BasicAlgorithmHelper() {
	}

	public static BasicAlgorithmHelper createInstance()throws CodeException{

		// The native initializer receives a path made of the external storage directory plus
		// /CryptoHelper/mlog.txt; a non-zero error code aborts before any object exists.
		JniResult result = NativeCryptoHelper.ad5f8e737e6beecc7182d9f205c068ca0360506fd7955bebaf0b49f1f634217d(
				Environment.getExternalStorageDirectory().getPath() + "/CryptoHelper/mlog.txt");
		if ( result.getErrorCode() != 0L){
			
			throw new CodeException(result.getErrorCode(),"error in BasicAlgorithmHelper.createInstance()");
		}
		
		// The handle is stored only after the error check, so a failed init never yields an
		// instance.
		BasicAlgorithmHelper helper = new BasicAlgorithmHelper();
		helper.handle = result.getlongResult();
		
		return helper;
	}


	/**
	 * 用于计算数据摘要
	 * @param ct_algtype_1 数据摘要算法枚举值
	 * @param inputData 输入数据
	 * @return 摘要结果
	 * */
	public byte[] MessageDigest(CryptoHelperUtil.HashType ct_algtype_1, byte[] inputData)throws CodeException{

		if (ct_algtype_1 == null || byteisNull(inputData) ){
			throw new CodeException(CodeException.ERROR_INVALID_PARAMETER, "error in BasicAlgorithmHelper.MessageDigest()");
		}

		// The hash type crosses as its ordinal: with the enum order MD5 = 0, SHA1 = 1, SHA256 = 2,
		// so reordering the constants changes what the native side receives.
		JniResult result = NativeCryptoHelper._7a7e7a359c2242d255f2ea7e21a7c94855ef0cbfe6b587920ef60a17c864247b(
				handle,ct_algtype_1.ordinal(),inputData);

		if ( result.getErrorCode() != 0L){
			
			throw new CodeException(result.getErrorCode(),"error in BasicAlgorithmHelper.MessageDigest()");
		}
		
		return result.getByteResult();
	}

	/**
	 * RSA加密
	 * @param plainData 待加密数据
	 * @param rsaPublicKey 用于加密的公钥
	 * @return 加密后数据
	 */
	public byte[] RSAEncrypt(byte[] plainData, byte[] rsaPublicKey) throws CodeException{
		
		if (byteisNull(plainData) || byteisNull(rsaPublicKey)){
			throw new CodeException(CodeException.ERROR_INVALID_PARAMETER, "error in BasicAlgorithmHelper.RSAEncrypt()");
		}

		// The native entry takes the key before the data, the reverse of this method's parameter
		// order.
		JniResult result = NativeCryptoHelper._49e40dded2f343052b3426ace052e4d4f642d85e3fb6ee3aeb2b591a48e9863e(
				handle, rsaPublicKey, plainData);

		if ( result.getErrorCode() != 0L){
			throw new CodeException(result.getErrorCode(),"error in BasicAlgorithmHelper.RSAEncrypt()");
		}

		return result.getByteResult();
	}

	/**
	 * 使用证书RSA加密
	 * @param rsaCertBase64Data 公钥证书 Base64编码
	 * @param plainData 待加密数据
	 * @return 加密后数据
	 */
	public byte[] RSAEncrypt(String rsaCertBase64Data,byte[] plainData) throws CodeException {

		// Takes the certificate as Base64 text, passed through without decoding.
		if (TextUtils.isEmpty(rsaCertBase64Data)|| byteisNull(plainData)){
			throw new CodeException(CodeException.ERROR_INVALID_PARAMETER,
					"error in BasicAlgorithmHelper.RSAEncryptByCert()");
		}

		JniResult result = NativeCryptoHelper.f0036d8241e48895751a8d4520fbc03322420da2bf7c69d36c398d595307aed5(
				handle,
				rsaCertBase64Data ,plainData);

		if( result.getErrorCode() != 0L){

			throw new CodeException(result.getErrorCode(),"error in BasicAlgorithmHelper.RSAEncryptByCert()");
		}
		
		return result.getByteResult();
	}

	/**
	 * SM2加密
	 * @param plainData 待加密数据
	 * @param pubKey 用于加密的公钥
	 * @param ciphType 传给底层的附加数据
	 * @param cm SM2密文格式
	 * @return 加密后数据
	 * @throws CodeException 参数无效或底层返回错误码
	 */
	public byte[] SM2Encrypt(byte[] plainData, byte[] pubKey,byte[] ciphType, CryptoHelperUtil.SM2Type cm) throws CodeException{

		if (byteisNull(plainData) ||
				byteisNull(pubKey) ||
				byteisNull(ciphType)||
				cm == null){
			throw new CodeException(CodeException.ERROR_INVALID_PARAMETER,
					"error in BasicAlgorithmHelper.SM2Encrypt()");
		}

		// Native order is handle, format ordinal, key, extra data, plaintext; with the SM2Type
		// order, C1C3C2 = 0, C1C2C3 = 1, CIPHER = 2.
		JniResult result = NativeCryptoHelper._24bf4985b05317740713a2a86c67e036d2d065baa924b7234730d22d1896dffe(
				handle,cm.ordinal(),pubKey, ciphType, plainData);

		if( result.getErrorCode() != 0L){

			throw new CodeException(result.getErrorCode(),"error in BasicAlgorithmHelper.SM2Encrypt()");
		}
		
		return result.getByteResult();
	}

	/**
	 * SM3杂凑算法
	 *
	 * @param message 待杂凑数据
	 * @param userId 用户标识，不可为空
	 * @param pubKey 公钥
	 * @param flag 传给底层的标志
	 * @return 杂凑结果
	 */
	public byte[] SM3Hash(byte[] message,byte[] userId, byte[] pubKey,boolean flag)throws CodeException{

		// All three byte inputs must be non-empty, userId included; flag is passed unchecked, and
		// the native order is userId, key, message, flag.
		if (byteisNull(message) ||
				byteisNull(userId) ||
				byteisNull(pubKey) ){
			throw new CodeException(CodeException.ERROR_INVALID_PARAMETER,
					"error in BasicAlgorithmHelper.SM3Hash()");
		}

		JniResult result = NativeCryptoHelper._9dcf6cf25be22a8fd949a2de2e2b17d9f59c6221aaea933e2cd557129d6bc918(
				handle,userId,pubKey,message,flag);

		if( result.getErrorCode() != 0L){

			throw new CodeException(result.getErrorCode(),"error in BasicAlgorithmHelper.SM3Hash()");
		}

		return result.getByteResult();
	}

	/**
	 * 对称加密
	 * @param inputData 待加密数据
	 * @param key 加密密钥
	 * @param iv 初始向量串
	 * @param cst 加密算法枚举值
	 * */
	public byte[] SymmetryEncrypt(byte[] inputData ,byte[] key, byte[] iv, CryptoHelperUtil.SymmetryType cst)
			throws CodeException {

		// Only emptiness is checked here; key and iv lengths are not compared with cst, whose
		// ordinal is sent, so AES_128_CBC arrives as 2.
		if (byteisNull(inputData) ||
				byteisNull(key) ||
				byteisNull(iv)||
				cst == null){
			throw new CodeException(CodeException.ERROR_INVALID_PARAMETER,
					"error in BasicAlgorithmHelper.SymmetryEncrypt()");
		}

		JniResult result = NativeCryptoHelper._04702e515fad7b7d29c41810600d1e281efe9790aa395aeee471eeb937ce5a20(
				handle,inputData,key,iv,cst.ordinal());

		if( result.getErrorCode() != 0L){

			throw new CodeException(result.getErrorCode(),"error in BasicAlgorithmHelper.SymmetryEncrypt()");
		}

		return result.getByteResult();
	}

	/** 
	 * 对称解密
	 * @param inputData 待解密数据
	 * @param key 解密密钥
	 * @param iv 初始向量串
	 * @param cst 加密算法枚举值
	 */
	public byte[] SymmetryDecrypt(byte[] inputData,byte[] key, byte[] iv, CryptoHelperUtil.SymmetryType cst) throws CodeException {

		if (byteisNull(inputData) ||
				byteisNull(key) ||
				byteisNull(iv)||
				cst == null){
			throw new CodeException(CodeException.ERROR_INVALID_PARAMETER,
					"error in BasicAlgorithmHelper.SymmetryDecrypt()");
		}

		// Same checks and argument order as SymmetryEncrypt, sent to a separate native entry.
		JniResult result = NativeCryptoHelper._28e0e37967603d2ba61dc78d4241b834fa76b44c78ec5f1e517add5d3c61d4cc(
				handle,inputData,key,iv,cst.ordinal());

		if( result.getErrorCode() != 0L){

			throw new CodeException(result.getErrorCode(),"error in BasicAlgorithmHelper.SymmetryDecrypt()");
		}

		return result.getByteResult();
	}


	/**
	 * AES-ECB方式加密
	 * @param inputData 待加密数据
	 * @param key 加密密钥
	 * @param cst 加密算法枚举值(密钥长度)
	 * @return 加密后数据
	 */
	public byte[] SymmetryEncryptByAES_ECB(byte[] inputData, byte[] key, CryptoHelperUtil.SymmetryType cst)throws CodeException{

		if (byteisNull(inputData) ||
				byteisNull(key)  ||
				cst == null){
			throw new CodeException(CodeException.ERROR_INVALID_PARAMETER,
					"error in BasicAlgorithmHelper.SymmetryEncryptByAES_ECB");
		}

		// Both AES-ECB methods call this one native entry and differ only in the direction flag, 0
		// here and 1 for decrypt; no IV is sent.
		JniResult result = NativeCryptoHelper.d73260fa74ea6039fc86b8b9a60639c38888ae772c6bcd65c9efc8ae3c0fae8e(
				handle,AES_ECB_ENCRYPT,inputData,key,cst.ordinal());

		if( result.getErrorCode() != 0L){

			throw new CodeException(result.getErrorCode(),"error in BasicAlgorithmHelper.SymmetryEncryptByAES_ECB()");
		}

		return result.getByteResult();
	}


	/** 
	 * AES-ECB方式解密
	 * @param inputData 待解密数据
	 * @param key 解密密钥
	 * @param cst 加密算法枚举值(密钥长度)
	 * @return 解密后数据
	 */
	public byte[] SymmetryDecryptByAES_ECB(byte[] inputData, byte[] key, CryptoHelperUtil.SymmetryType cst) throws CodeException{

		if (byteisNull(inputData) ||
				byteisNull(key)  ||
				cst == null){
			throw new CodeException(CodeException.ERROR_INVALID_PARAMETER,
					"error in BasicAlgorithmHelper.SymmetryDecryptByAES_ECB");
		}

		JniResult result = NativeCryptoHelper.d73260fa74ea6039fc86b8b9a60639c38888ae772c6bcd65c9efc8ae3c0fae8e(
				handle,AES_ECB_DECRYPT,inputData,key,cst.ordinal());

		if( result.getErrorCode() != 0L){

			throw new CodeException(result.getErrorCode(),"error in BasicAlgorithmHelper.SymmetryDecryptByAES_ECB()");
		}

		return result.getByteResult();
	}


	/** 
	 * 使用公钥进行签名验证
	 * @param data 签名原文
	 * @param publicKey 公钥
	 * @param signatureData 签名值
	 * @param aglType 摘要算法
	 */
	public boolean RSAVerifyByPublicKey(byte[] data, byte[] publicKey, byte[] signatureData, CryptoHelperUtil.HashType aglType)throws CodeException {

		if (byteisNull(data) ||
				byteisNull(publicKey)  ||
				byteisNull(signatureData)||
				aglType == null){
			throw new CodeException(CodeException.ERROR_INVALID_PARAMETER,
					"error in BasicAlgorithmHelper.RSAVerifyByPublicKey");
		}

		// The native boolean is returned as is, with no JniResult or error code to check.
		return NativeCryptoHelper._1709ca5e12776d2eea736cf3308dd87e60254dbd99bb1a0765409a7dd73c48b1(handle,data,publicKey,aglType.ordinal(),signatureData);
	}


	/** 
	 * 信封算法加密
	 * @param plainData 待加密数据
	 * @param rsaPublicKey RSA公钥
	 * @param paddingType 填充方式
	 */
	public byte[] EnvelopeEncrypt(byte[] plainData, byte[] rsaPublicKey, int paddingType)throws CodeException {


		if (byteisNull(plainData) ||
				byteisNull(rsaPublicKey)  ){
			throw new CodeException(CodeException.ERROR_INVALID_PARAMETER,
					"error in BasicAlgorithmHelper.EnvelopeEncrypt");
		}

		// paddingType is passed through without validation.
		JniResult result = NativeCryptoHelper._4e28a09a52750fef59ad65e864b83d5bbb1427a7cad4ae4961a2ba864d1b3e36(
				handle,plainData,rsaPublicKey,paddingType);

		if( result.getErrorCode() != 0L){

			throw new CodeException(result.getErrorCode(),"error in BasicAlgorithmHelper.EnvelopeEncrypt()");
		}

		return result.getByteResult();
	}


	/**
	 * 信封算法解密
	 * @param envelopeEnvelopeEncryptdataBase64 待解密数据
	 * @param envelopeEnvelopekeyBase64 私钥BASE64编码
	 * @param envelopePassword 私钥保护口令
	 * @return 解密结果
	 */
	public byte[] EnvelopeDecrypt(String envelopeEnvelopeEncryptdataBase64,
								  String envelopeEnvelopekeyBase64, String envelopePassword) throws CodeException {

		// All three strings, the key password included, must be non-empty; they reach the native
		// side as text.
		if (TextUtils.isEmpty(envelopeEnvelopeEncryptdataBase64) ||
				TextUtils.isEmpty(envelopeEnvelopekeyBase64)  ||
				TextUtils.isEmpty(envelopePassword)){
			throw new CodeException(CodeException.ERROR_INVALID_PARAMETER,
					"error in BasicAlgorithmHelper.EnvelopeDecrypt");
		}

		JniResult result = NativeCryptoHelper.b743e9f8671514bdfda460f5d66d42d5c597d33997e40ceaf2229285b5cf59f6(
				handle,envelopeEnvelopeEncryptdataBase64,envelopeEnvelopekeyBase64,envelopePassword);

		if( result.getErrorCode() != 0L){
			throw new CodeException(result.getErrorCode(),"error in BasicAlgorithmHelper.EnvelopeEncrypt()");
		}

		return result.getByteResult();
	}

	/**
	 * 验证签名数据
	 * @param verifyType 验证类型
	 * @param data  明文数据
	 * @param signData 签名数据
	 */
	public boolean VerifyCMBCSignature(int verifyType, String data, String signData) throws CodeException{
		// verifyType is not validated, and the signature's length is sent as its char count.
		if (TextUtils.isEmpty(data) ||
				TextUtils.isEmpty(signData)  ){
			throw new CodeException(CodeException.ERROR_INVALID_PARAMETER,
					"error in BasicAlgorithmHelper.VerifyCMBCSignature");
		}

		return NativeCryptoHelper._610468fd53ebcfca8c81dba833f8dfbadd579003c5a1b7e45b27b8bcb914396e(
				handle,
				verifyType,
                data,
                signData,
				signData.length());
	}

	public static String getVersion() {
		return VERSION;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// Runs when the object is collected, after super.finalize(), handing the handle to the
		// native release entry.
		NativeCryptoHelper._712ba9ce202fe46f19078b89c843ce863f7690064a00dd399a850a1639eb0231(handle);
	}

	/**
	 * Lowercase hex with no separators; single-digit values get a leading zero, so {0x0A,
	 * (byte)0xFF} gives "0aff". data must not be null.
	 */
	public static String byte2hex(byte[] data) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < data.length; i++) {
			String stmp = Integer.toHexString(data[i] & 0xFF);
			if (stmp.length() == 1)
				sb.append("0" + stmp);
			else
				sb.append(stmp);
		}
		return sb.toString();
	}

	private boolean byteisNull(byte[] data){
		// Null and zero-length arrays both count as missing input.
		return (data == null || data.length <= 0)?true:false;
	}
}
