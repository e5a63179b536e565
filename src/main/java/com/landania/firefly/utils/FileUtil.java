package com.landania.firefly.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * 文件、目录与 assets 操作
 */
public class FileUtil {
    private static final String TAG = FileUtil.class.getSimpleName();

    /** 框架下载/缓存文件目录（无结尾 /） */
    public static String getCacheDir(Context context) {
        // Uses the external cache first and the internal cache when it is null.
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** url 等字符串的哈希（MD5 小写十六进制），用作文件名 */
    public static String strToHashKey(String str) {
        // Gives 32 hex characters. If MD5 is unavailable, the decimal hashCode is used instead,
        // which can be negative.
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return String.valueOf(str.hashCode());
        }
    }

    private static long getSize(File file) {
        // A missing path counts as 0 bytes; directories are summed recursively.
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        // listFiles gives null when a directory cannot be listed, so such a directory adds
        // nothing.
        if (children != null) {
            for (File child : children) {
                size += getSize(child);
            }
        }
        return size;
    }

    /** 文件或目录的总字节数 */
    public static String getDirSizeStr(String path) {
        // Size in bytes as decimal text, or "0" for a null path.
        if (path == null) {
            return "0";
        }
        return Long.toString(getSize(new File(path)));
    }

    /** 删除文件或目录 */
    public static boolean deleteFile(String path) {
        if (path == null) {
            return false;
        }
        return delete(new File(path));
    }

    private static boolean delete(File file) {
        // A path that does not exist counts as deleted.
        if (!file.exists()) {
            return true;
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Children go first because a non-empty directory cannot be deleted; only the
                    // final delete decides the result.
                    delete(child);
                }
            }
        }
        return file.delete();
    }

    public static boolean isExists(String path) {
        return path != null && new File(path).exists();
    }

    public static String readAssetsFile(Context context, String fileName) {
        InputStream in = null;
        try {
            in = context.getAssets().open(fileName);
            // Decoded as UTF-8; returns null on any I/O error.
            return readStream(in);
        } catch (IOException e) {
            CMBCLog.e(TAG, e.getMessage(), e);
            return null;
        } finally {
            safeClose(in);
        }
    }

    public static String readFile(String path) {
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            // Decoded as UTF-8; returns null on any I/O error.
            return readStream(in);
        } catch (IOException e) {
            CMBCLog.e(TAG, e.getMessage(), e);
            return null;
        } finally {
            safeClose(in);
        }
    }

    private static String readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        // The whole content is held in memory before it is decoded.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /** 目录下每个文件的 SHA-1（键为文件绝对路径） */
    public static Map<String, String> getSha1(File dir) {
        Map<String, String> map = new HashMap<String, String>();
        collectSha1(dir, map);
        return map;
    }

    private static void collectSha1(File file, Map<String, String> map) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isFile()) {
            // A file that cannot be read maps to an empty string.
            map.put(file.getAbsolutePath(), FileSafeCode.getSha1(file));
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                collectSha1(child, map);
            }
        }
    }

    public static boolean copyFile(String src, String dest) {
        try {
            // copyToFile closes the input stream, also when copying fails.
            return copyToFile(new FileInputStream(src), dest);
        } catch (IOException e) {
            CMBCLog.e(TAG, e.getMessage(), e);
            return false;
        }
    }

    /** 把流写入文件（建好上级目录），并关闭两端 */
    private static boolean copyToFile(InputStream in, String dest) throws IOException {
        OutputStream out = null;
        try {
            File destFile = new File(dest);
            if (destFile.getParentFile() != null) {
                destFile.getParentFile().mkdirs();
            }
            // Overwrites any existing file at dest.
            out = new FileOutputStream(destFile);
            return copyFile(in, out);
        } finally {
            // Both streams are closed even when the copy fails.
            safeClose(in);
            safeClose(out);
        }
    }

    /** 复制流（不关闭流） */
    public static boolean copyFile(InputStream in, OutputStream out) {
        try {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            // Returns false on the first I/O error; bytes already written stay in place.
            out.flush();
            return true;
        } catch (IOException e) {
            CMBCLog.e(TAG, e.getMessage(), e);
            return false;
        }
    }

    /**
     * Existence is tested by opening the asset and closing it right away.
     */
    public static boolean isAssetFileExists(Context context, String fileName) {
        InputStream in = null;
        try {
            in = context.getAssets().open(fileName);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            safeClose(in);
        }
    }

    public static boolean copyFileFromAsset(Context context, String asset, String dest) {
        try {
            return copyToFile(context.getAssets().open(asset), dest);
        } catch (IOException e) {
            CMBCLog.e(TAG, e.getMessage(), e);
            return false;
        }
    }

    /**
     * Close errors are logged and never thrown.
     */
    public static void safeClose(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                CMBCLog.e(TAG, e.getMessage(), e);
            }
        }
    }
}
