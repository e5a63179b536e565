package cn.com.landania.mbank.security;

import com.lorvatix.mobile.cmbc.BasicAlgorithmHelper;

/**
 * Hex conversion (lower-case, two characters a byte) for values stored as text.
 */
public class ConvertUtil {

	public static String byte2hex(byte[] data) {
		return BasicAlgorithmHelper.byte2hex(data);
	}

	/**
	 * @return the bytes, or null if the text is not hex of whole bytes
	 */
	public static byte[] hex2byte(String hex) {
		// Odd-length text cannot be split into byte pairs, so "abc" gives null. An empty string
		// gives an empty array.
		if (hex == null || hex.length() % 2 != 0) {
			return null;
		}
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			// digit accepts upper and lower case, so "AB" and "ab" both give 0xAB. It returns -1
			// for any non-hex character.
			int high = Character.digit(hex.charAt(2 * i), 16);
			int low = Character.digit(hex.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0) {
				return null;
			}
			// For example, "7f" gives (7 << 4) | 15 = 0x7F.
			out[i] = (byte) ((high << 4) | low);
		}
		return out;
	}
}
