package com.taobao.config.client;

/**
 * In failover mode the client stops talking to the servers. The mode is normal unless the system
 * property configclient.failover is set to true; the worker reads it again every 5 seconds.
 */
class RunMode {
    static boolean isFailoverMode() {
        return Boolean.getBoolean("configclient.failover");
    }
}
