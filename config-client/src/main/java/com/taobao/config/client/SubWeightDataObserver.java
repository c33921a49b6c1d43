package com.taobao.config.client;

import java.util.Map;

/**
 *
 * 静态权重
 *
 */
public interface SubWeightDataObserver extends SubscriberDataObserver {

    /**
     * handler weight data
     *
     * @param dataId
     * @param weightMap
     */
    void handleWeight(String dataId, Map<String, Double> weightMap);
}
