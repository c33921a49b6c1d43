package com.taobao.config.client;

import java.io.Serializable;

/**
 * Interface for publishing various data.
 * 
 */
public interface Publisher<T extends Serializable> extends DataClient {

    /**
     * {@inheritDoc}
     */
    PublisherRegistration<T> getRegistration();

    /**
     * Publishes new data.
     * 
     * @param data
     *            Data to be published.
     */
    void publish(T data);

}
