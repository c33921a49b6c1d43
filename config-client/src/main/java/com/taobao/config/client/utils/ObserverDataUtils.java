package com.taobao.config.client.utils;

import com.taobao.config.client.bean.ObserverData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts between plain data lists and data grouped by ip group with each datum's metadata.
 */
public class ObserverDataUtils {
    /**
     * The ip group of data published without one.
     */
    public static final String DEFAULT_IP_GROUP = "DEFAULT_IPGROUP";

    /**
     * Plain data has no metadata: it all goes to the default group, with empty metadata.
     */
    public static Map<String, List<ObserverData>> getObserverDataMapFromData(List<Object> data) {
        if (data == null) {
            return null;
        }
        Map<String, List<ObserverData>> groups = new HashMap<String, List<ObserverData>>();
        groups.put(DEFAULT_IP_GROUP, getObserverData(data, Collections.<Map<String, String>> emptyList()));
        return groups;
    }

    /**
     * The data of every group, group after group.
     */
    public static List<Object> getDataFromObserverDataMap(Map<String, List<ObserverData>> groups) {
        if (groups == null) {
            return null;
        }
        List<Object> data = new ArrayList<Object>();
        for (List<ObserverData> group : groups.values()) {
            if (group != null) {
                for (ObserverData observerData : group) {
                    data.add(observerData.getData());
                }
            }
        }
        return data;
    }

    /**
     * Pairs each datum with the metadata at the same index; a datum past the metadata gets an
     * empty map.
     */
    public static List<ObserverData> getObserverData(List<Object> datas, List<Map<String, String>> metaData) {
        List<ObserverData> result = new ArrayList<ObserverData>(datas.size());
        for (int i = 0; i < datas.size(); i++) {
            Map<String, String> meta = i < metaData.size() ? metaData.get(i) : new HashMap<String, String>();
            result.add(new ObserverData(datas.get(i), meta));
        }
        return result;
    }
}
