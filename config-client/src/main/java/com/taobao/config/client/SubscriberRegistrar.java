/*
 * Keeps every subscriber of the process in a map keyed by client id. Registering builds the
 * subscriber and adds it; unregistering only tells the subscriber, and remove takes it out later.
 * Lookups by id or dataId, iterators and read-only views serve the other classes. Loading the
 * class runs the one-time client start first.
 */
package com.taobao.config.client;

import com.taobao.middleware.logger.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maintains and manages all subscribers in config client.
 */
public class SubscriberRegistrar {
    private final static Logger log = ConfigClientLogger.getLogger(SubscriberRegistrar.class);

    /**
     * Concurrent map, so registering, removing and iterating may happen on different threads; a
     * second registration with the same client id replaces the earlier subscriber here.
     */
    protected final static Map<String, DefaultSubscriber> clients = new ConcurrentHashMap<String, DefaultSubscriber>();

    static {
        // Runs Initialization's constructor once, when this class is first used.
        new Initialization();
    }

    /**
     * Register a new subscriber.
     *
     * @return the subscriber, or null if creating it failed
     */
    static public Subscriber register(final SubscriberRegistration reg) {
        if (null == reg)
            throw new IllegalArgumentException("registration is null");
        log.info("[Registrar] Register new subscriber. " + reg);
        DefaultSubscriber subscriber = null;
        try {
            // If the constructor throws, nothing is put and null is returned.
            subscriber = new DefaultSubscriber(reg);
            clients.put(reg.getClientId(), subscriber);
        } catch (Exception e) {
            log.error("%s", "[Internal] Exception in registering subscriber: ", e);
        }
        return subscriber;
    }

    /**
     * Unregister an existing subscriber; the worker drops it from this registrar on its next pass.
     *
     * @return false if exception happened
     */
    static public boolean unregister(final Subscriber subscriber) {
        if (null == subscriber)
            throw new IllegalArgumentException("subscriber is null");

        log.info("[Registrar] Unregister " + subscriber.getRegistration());
        // A Subscriber that is not a DefaultSubscriber fails the cast; the exception is caught and
        // false is returned.
        try {
            ((DefaultSubscriber) subscriber).unregister();
            return true;
        } catch (Exception e) {
            log.error("%s", "[Internal] Exception in unregistering subscriber: ", e);
            return false;
        }
    }

    static public DefaultSubscriber find(String clientId) {
        return clients.get(clientId);
    }

    /**
     * Scans every subscriber and compares dataIds with equals; returns a new list, which is empty
     * when none match.
     */
    public static List<DefaultSubscriber> findByDataId(String dataId) {
        List<DefaultSubscriber> found = new ArrayList<DefaultSubscriber>();
        for (DefaultSubscriber subscriber : clients.values()) {
            if (subscriber.getDataId().equals(dataId)) {
                found.add(subscriber);
            }
        }
        return found;
    }

    /**
     * Removes whatever subscriber is mapped to this subscriber's client id; true only when an
     * entry was there.
     */
    static boolean remove(DefaultSubscriber subscriber) {
        return clients.remove(subscriber.getClientId()) != null;
    }

    /**
     * Iterates the live values of the concurrent map, so it throws no
     * ConcurrentModificationException while others register or remove.
     */
    public static Iterator<DefaultSubscriber> subscriberIterator() {
        return clients.values().iterator();
    }

    public static Collection<? extends Subscriber> getSubs() {
        return AllDefaultSubs();
    }

    /**
     * A read-only view, not a snapshot: later registrations and removals show through it.
     */
    public static Collection<DefaultSubscriber> AllDefaultSubs() {
        return Collections.unmodifiableCollection(clients.values());
    }
}
