package com.obnoza.client.utils;

/**
 * desc: 字符串工具
 */
public class StringUtil {

    /**
     * Only null and "" count as empty; " " does not.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
