package com.taobao.config.client;

/**
 * A publisher or subscriber, known to the server by its client id.
 */
public interface ConfigClient {
    String getClientId();
}
