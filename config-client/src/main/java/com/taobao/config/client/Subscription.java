package com.taobao.config.client;

import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * 数据
 */
public interface Subscription {

    /**
     * 是否有下一批数据
     *
     * @return false/true
     */
    public boolean hasNext();

    /**
     * 获得数据
     *
     * @return 数据集合
     * @throws CancellationException
     * @throws InterruptedException
     */
    List<Object> waitNext() throws CancellationException, InterruptedException;

    /**
     * 根据超时时间获得数据
     *
     * @param timeoutMillis 超时时间
     * @return 数据集合
     * @throws CancellationException
     * @throws InterruptedException
     */
    List<Object> waitNext(long timeoutMillis) throws CancellationException, InterruptedException;

}
