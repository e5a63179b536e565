package cn.com.landania.mbank.security;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Converts RSA public keys between their encoded (X.509 SubjectPublicKeyInfo DER) form,
 * which the CryptoKit natives take, and key objects.
 */
public class PublicKeyUtils {

	/**
	 * The bytes must be X.509 SubjectPublicKeyInfo DER. Any other encoding, including a bare
	 * PKCS#1 RSAPublicKey, throws InvalidKeySpecException.
	 */
	public static PublicKey convertPublicKey(byte[] encoded) throws NoSuchAlgorithmException, InvalidKeySpecException {
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
	}

	/**
	 * An RSA key encodes in X.509 form, which is the form the byte[] overload reads back.
	 */
	public static byte[] convertPublicKey(RSAPublicKey publicKey) {
		return publicKey.getEncoded();
	}
}
