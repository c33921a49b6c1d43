/*
 * Blank means null, empty, or only whitespace after trimming.
 */
package com.taobao.config.common.utils;

public class StringUtils {
    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }
}
