package com.landania.firefly.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * 文件摘要（SHA-1，小写十六进制）
 */
public class FileSafeCode {

    /** 文件的 SHA-1；读取失败返回空串 */
    public static String getSha1(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] buf = new byte[8192];
            int len;
            // Reads in 8 KB chunks, so large files are hashed without being loaded whole.
            while ((len = in.read(buf)) != -1) {
                digest.update(buf, 0, len);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // Two hex digits per byte, so a successful result is always 40 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            CMBCLog.e("FileSafeCode", e.getMessage(), e);
            // An empty string marks any failure, including a missing or unreadable file.
            return "";
        } finally {
            FileUtil.safeClose(in);
        }
    }
}
