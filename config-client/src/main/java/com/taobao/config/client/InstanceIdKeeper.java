/*
 * Gives out per-name sequence numbers starting at 1. The map is static, so every keeper instance
 * shares the same counters.
 */
package com.taobao.config.client;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

class InstanceIdKeeper {

    public int getNewInstanceId(String instanceName) {
        if (null == instanceName)
            throw new IllegalArgumentException("instanceName is null");

        AtomicInteger newId = new AtomicInteger(0); // return 1 for the first id
        // putIfAbsent makes concurrent first callers share one counter, so for a name the first
        // call returns 1 and the second returns 2, with no duplicates.
        AtomicInteger currentId = instanceIdMap.putIfAbsent(instanceName, newId);
        if (currentId == null)
            currentId = newId;

        return currentId.incrementAndGet();
    }

    private final static ConcurrentHashMap<String, AtomicInteger> instanceIdMap = new ConcurrentHashMap<String, AtomicInteger>(); // <instance-name,id>
}
