package com.taobao.config.client;

import java.util.List;

/**
 * 订阅者
 * 
 */
public interface Subscriber extends DataClient {
    /**
     * 获得订阅对象
     * 
     * @return a Subscription
     */
    Subscription getSubscription();

    /**
     * 设置数据监听器
     * 
     * @param observer
     */
    void setDataObserver(SubscriberDataObserver observer);

    /**
     * 获得subscriber的subscriberDataObserver数据
     * 
     * @return DataObserver
     */
    @Deprecated
    SubscriberDataObserver getDataObserver();

    /**
     * 获得所有其订阅的数据
     * 
     * @return
     */
    List<Object> peekData();

    /**
     * Gives access to the registration behind this subscriber, alongside the subscription and
     * observer above.
     */
    SubscriberRegistration getRegistration();
}
