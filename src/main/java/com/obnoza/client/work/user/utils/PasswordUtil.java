package com.obnoza.client.work.user.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * desc: 密码长度、强度判断与 SHA-256 摘要
 */
public class PasswordUtil {

    /** 长度不少于 6 位 */
    public static boolean isPwdLengthAble(String pwd) {
        // Six characters is the minimum accepted. Null counts as too short.
        return pwd != null && pwd.length() >= 6;
    }

    /** 长度超过 16 位 */
    public static boolean isPwdLengthBigger16(String pwd) {
        // Seventeen or more characters is too long. Exactly 16 still passes.
        return pwd != null && pwd.length() > 16;
    }

    /**
     * 密码强度：数字、字母、其他字符三类中含有几类。1 弱，2 中，3 强；空为 0
     */
    public static int pwdStrength(String pwd) {
        // An empty string also ends at 0, since the loop finds no class.
        if (pwd == null) {
            return 0;
        }
        boolean digit = false, letter = false, other = false;
        for (char c : pwd.toCharArray()) {
            // Only ASCII digits and letters count as such. Chinese characters and full-width
            // digits fall into "other". Examples: "abc123" scores 2, "abc123!" scores 3.
            if (c >= '0' && c <= '9') {
                digit = true;
            } else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                letter = true;
            } else {
                other = true;
            }
        }
        return (digit ? 1 : 0) + (letter ? 1 : 0) + (other ? 1 : 0);
    }

    /** SHA-256 摘要，小写十六进制 */
    public static String encryptBySha256(String str) {
        try {
            // Hashes the UTF-8 bytes. A null argument throws a NullPointerException.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // %02x prints a negative byte as unsigned, so -1 becomes "ff". The result is
                // always 64 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch should not occur.
            throw new IllegalStateException(e);
        }
    }
}
