package cn.com.landania.mbank.security;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Wraps data (the session key request) for the bank server: RSA (PKCS#1 v1.5) with the
 * server's public key, Base64 without line breaks. The public key is the asset
 * {@value #PUBLIC_KEY_ASSET} (Base64 X.509 SubjectPublicKeyInfo).
 */
public class CmbcSecurity {

	public static final String PUBLIC_KEY_ASSET = "cmbc_server_public_key.txt";

	private static String publicKey;

	public static String getRsaEncrypt(Context context, String plain) throws Exception {
		return RSASecurity.encrypt(plain, getPublicKey(context));
	}

	/**
	 * The asset is read once and cached. The method is synchronized so concurrent first calls read
	 * it only once. An IOException leaves the cache null, so the next call reads the asset again.
	 */
	private static synchronized String getPublicKey(Context context) throws IOException {
		if (publicKey == null) {
			try (InputStream in = context.getAssets().open(PUBLIC_KEY_ASSET)) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				// All whitespace, line breaks included, is removed so the key becomes one Base64
				// run. A file wrapped at 64 characters a line becomes a single line.
				publicKey = new String(out.toByteArray(), StandardCharsets.US_ASCII).replaceAll("\\s", "");
			}
		}
		return publicKey;
	}
}
