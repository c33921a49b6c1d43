/*
 * Observer base class for subscribers wanting data together with metadata, grouped per key; the
 * inherited plain-list callback only logs a deprecation notice at info level and drops the data.
 */
package com.taobao.config.client;

import com.taobao.config.client.bean.ObserverData;

import java.util.List;
import java.util.Map;

/**
 * 订阅带元信息数据的观察者
 *
 */
public abstract class SubMetaDataObserver implements SubscriberDataObserver {

    /**
     * 处理数据与元数据
     *
     * @param dataId
     * @param metaDataMap
     */
    public abstract void handleDataWithMeta(String dataId, Map<String, List<ObserverData>> metaDataMap);

    public void handleData(String originDataId, List<Object> dataList) {
        ConfigClientLogger.getLog().info("SubMetaDataObserver.handleData is Deprecated,dataId=" + originDataId);
    }
}
