package com.taobao.config.client;

import com.taobao.config.client.bean.ObserverData;

import java.util.List;
import java.util.Map;

/**
 * Subclasses implement handleDataWithMeta; the plain list callback below only logs the dataId and
 * discards the data.
 */
public abstract class SubMetaDataObserver implements SubscriberDataObserver {
    public abstract void handleDataWithMeta(String dataId, Map<String, List<ObserverData>> maps);

    @Override
    public void handleData(String dataId, List<Object> data) {
        ConfigClientLogger.getLog().info("SubMetaDataObserver.handleData is Deprecated,dataId=" + dataId);
    }
}
