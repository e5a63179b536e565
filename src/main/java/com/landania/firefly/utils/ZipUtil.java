package com.landania.firefly.utils;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

public class ZipUtil {

    /** 解压（可带密码）到目标目录 */
    public static void unzipToDest(String src, String dest, String password) throws ZipException {
        ZipFile zipFile = password == null || password.isEmpty()
                ? new ZipFile(src) : new ZipFile(src, password.toCharArray());
        if (!zipFile.isValidZipFile()) {
            throw new ZipException("invalid zip file: " + src);
        }
        zipFile.extractAll(dest);
    }
}
