/*
 * Callback contract receiving a dataId with its data list; the nested variant adds a hook for
 * initially loaded local data.
 */
package com.taobao.config.client;

import java.util.List;

/**
 * 订阅数据观察者
 * 
 */
public interface SubscriberDataObserver {

    /**
     * handler data
     * 
     * @param dataId
     * @param data
     */
    void handleData(String dataId, List<Object> data);

    public interface NewDataObserver extends SubscriberDataObserver {

        void onInitialLocalData(List<Object> data);

        void handleData(String dataId, List<Object> data);
    }

}
