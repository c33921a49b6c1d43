/*
 * Keeps exception listeners in lists keyed by dataId, group, tenant and role joined with '#'.
 * Events go to the list of their own key, or to every list when their role is COMMON. A failing
 * listener is logged without stopping the rest.
 */
package com.taobao.config.client.exception;

import com.taobao.config.client.ConfigClientLogger;
import com.taobao.config.client.utils.StringUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands exception events to the listeners of their dataId, group, tenant and role (see
 * {@link ExcEvent#getKey()}). An event of role COMMON names no data, and goes to every listener.
 */
public class ExcEventDispatch {
    private static final Map<String, CopyOnWriteArrayList<ExcListener>> listeners = new ConcurrentHashMap<String, CopyOnWriteArrayList<ExcListener>>();

    /**
     * Synchronized so two adders of one new key cannot each create a list and lose one of them;
     * fireEvent reads the map without this lock.
     */
    public static synchronized void addListener(String dataId, String group, String tenant, ExcRole role,
                                                ExcListener listener) {
        // For example dataId d, group g, tenant t and role COMMON give the key d#g#t#COMMON.
        String key = StringUtils.join(new Object[] { dataId, group, tenant, role.name() }, '#');
        CopyOnWriteArrayList<ExcListener> list = listeners.get(key);
        if (list == null) {
            list = new CopyOnWriteArrayList<ExcListener>();
            listeners.put(key, list);
        }
        // A listener already in the list for this key is not added again.
        list.addIfAbsent(listener);
    }

    public static void fireEvent(ExcEvent event) {
        // A listener registered under several keys gets a COMMON event once per key.
        if (event.getExcType().getExcRole() == ExcRole.COMMON) {
            for (CopyOnWriteArrayList<ExcListener> list : listeners.values()) {
                notify(list, event);
            }
        } else {
            // Events whose key has no listeners are dropped.
            CopyOnWriteArrayList<ExcListener> list = listeners.get(event.getKey());
            if (list != null) {
                notify(list, event);
            }
        }
    }

    private static void notify(List<ExcListener> list, ExcEvent event) {
        for (ExcListener listener : list) {
            try {
                listener.onEvent(event);
            } catch (Throwable t) {
                ConfigClientLogger.getLog().warn("[ExcEvent] listener failed on " + event.getMessage(), t);
            }
        }
    }
}
