package com.taobao.config.client.utils;

import java.util.Collection;
import java.util.Map;

public class MapUtils {
    /**
     * True when the map is null or empty, or holds only null or empty values.
     */
    public static boolean isEmptyValue(Map<?, ? extends Collection<?>> map) {
        if (map != null) {
            for (Collection<?> value : map.values()) {
                if (value != null && !value.isEmpty()) {
                    return false;
                }
            }
        }
        return true;
    }
}
