package com.taobao.config.client;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A subscription polled by its user: each data list the subscriber is notified of waits in a
 * queue until taken.
 */
class DefaultSubscription implements Subscription, SubscriberDataObserver {
    private final BlockingQueue<List<Object>> queue = new LinkedBlockingQueue<List<Object>>();

    public void handleData(String dataId, List<Object> data) {
        queue.offer(data);
    }

    public boolean hasNext() {
        return !queue.isEmpty();
    }

    public List<Object> waitNext() throws InterruptedException {
        return queue.take();
    }

    /**
     * @return null when no data came within the timeout
     */
    public List<Object> waitNext(long timeoutMillis) throws InterruptedException {
        return queue.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }
}
