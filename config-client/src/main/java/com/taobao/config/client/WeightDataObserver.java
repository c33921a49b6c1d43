package com.taobao.config.client;

import java.util.List;
import java.util.Map;

/**
 * Weights arrive as an extra map argument here; SubWeightDataObserver delivers them through a
 * separate handleWeight call.
 */
@Deprecated
public interface WeightDataObserver extends SubscriberDataObserver {

    /**
     * Handle data.
     *
     * @param dataId the data id
     * @param data the data
     * @param dataWeightMap the data weight map
     */
    void handleData(String dataId, List<Object> data, Map<String, Double> dataWeightMap);

}
