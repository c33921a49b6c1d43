/*
 * String helpers where null counts as blank, two nulls count as equal, and null items join as
 * empty text.
 */
package com.taobao.config.client.utils;

public class StringUtils {
    public static boolean isNotBlank(String str) {
        return str != null && str.trim().length() > 0;
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Null items are joined as empty strings.
     */
    public static String join(Object[] items, char separator) {
        StringBuilder sb = new StringBuilder();
        // The separator goes before every item but the first, so join({"a", null, "b"}, ',') gives
        // "a,,b".
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            if (items[i] != null) {
                sb.append(items[i]);
            }
        }
        return sb.toString();
    }
}
