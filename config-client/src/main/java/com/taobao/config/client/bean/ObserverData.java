/*
 * Pairs a received datum with the metadata of the instance that published it; it is serializable,
 * so grouped snapshots of it can be written to disk.
 */
package com.taobao.config.client.bean;

import java.io.Serializable;
import java.util.Map;

/**
 * A datum with the metadata of the instance that published it.
 */
public class ObserverData implements Serializable {
    private static final long         serialVersionUID = 1L;

    private final Object              data;
    private final Map<String, String> metaData;

    public ObserverData(Object data, Map<String, String> metaData) {
        this.data = data;
        // The map is stored as given, not copied, so later changes the caller makes to it show
        // through getMetaData.
        this.metaData = metaData;
    }

    public Object getData() {
        return data;
    }

    public Map<String, String> getMetaData() {
        return metaData;
    }

    @Override
    public String toString() {
        return data + " " + metaData;
    }
}
