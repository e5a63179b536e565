package cn.com.landania.mbank.security;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 as 32 lower-case hex characters, of strings (UTF-8), files and assets.
 * The file and asset variants return null when the file cannot be read.
 */
public class MD5Utils {

	public static String getMD5(String text) {
		MessageDigest md5 = newDigest();
		return ConvertUtil.byte2hex(md5.digest(text.getBytes(StandardCharsets.UTF_8)));
	}

	public static String getFileMD5(String path) {
		try (InputStream in = new FileInputStream(path)) {
			return streamMD5(in);
		} catch (IOException e) {
			return null;
		}
	}

	public static boolean checkFileMD5(String path, String md5) {
		String actual = getFileMD5(path);
		// The comparison ignores case, so an upper-case expected hash still matches. An unreadable
		// file or a null md5 always gives false.
		return actual != null && actual.equalsIgnoreCase(md5);
	}

	public static String getAssetFileMD5(Context context, String assetPath) {
		try (InputStream in = context.getAssets().open(assetPath)) {
			return streamMD5(in);
		} catch (IOException e) {
			return null;
		}
	}

	public static boolean checkAssetFileMD5(Context context, String assetPath, String md5) {
		String actual = getAssetFileMD5(context, assetPath);
		return actual != null && actual.equalsIgnoreCase(md5);
	}

	/**
	 * The stream is hashed in 8 KB chunks, so a large file is never held in memory. The caller
	 * owns the stream and closes it.
	 */
	private static String streamMD5(InputStream in) throws IOException {
		MessageDigest md5 = newDigest();
		byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) != -1) {
			md5.update(buffer, 0, read);
		}
		return ConvertUtil.byte2hex(md5.digest());
	}

	private static MessageDigest newDigest() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			// Java platforms are required to provide MD5. The checked exception is rethrown
			// unchecked so callers need no catch.
			throw new IllegalStateException(e);
		}
	}
}
