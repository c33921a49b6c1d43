/*
 * Keeps a process-wide registry of publishers keyed by client id. register checks the length and
 * count limits from ConfigClientPerfCtrl. It then reuses an enabled publisher with a matching
 * registration found by findExisting, or builds a new DefaultPublisher and stores it. unregister
 * hands off to the publisher itself, and remove drops the map entry. register and remove
 * synchronize on the class, while find and the iterators read the map without locking.
 */
package com.taobao.config.client;

import com.taobao.config.client.utils.StringUtils;
import com.taobao.middleware.logger.Logger;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maintains and manages all publishers in config client.
 * 
 */
public class PublisherRegistrar {
    private final static Logger log = ConfigClientLogger.getLogger(PublisherRegistrar.class);

    /**
     * The map is concurrent, so status dumps can iterate it while register or remove change it;
     * iteration is weakly consistent rather than a snapshot.
     */
    protected final static Map<String, DefaultPublisher<?>> clients = new ConcurrentHashMap<String, DefaultPublisher<?>>();

    static {
        // Runs once when the class is first initialized, before the first register call can
        // proceed.
        new Initialization();
    }

    /**
     * Register a new publisher, or reuse an existing enabled one with the same registration.
     * 
     * @param reg
     * @return the publisher, or null if creating it failed
     */
    synchronized static public <T extends Serializable> Publisher<T> register(final PublisherRegistration<T> reg) {
        // The limit checks run in order: dataId, group, client id length, then publisher count.
        // The first limit exceeded decides the message.
        if (null == reg)
            throw new IllegalArgumentException("registration is null");
        final String dataId = reg.getDataId();
        // check dataId over max size
        if (dataId.length() > ConfigClientPerfCtrl.dataIdLengthMax) {
            throw new IllegalArgumentException("dataId length bigger than " + ConfigClientPerfCtrl.dataIdLengthMax
                    + " :" + dataId);
        }
        // check group over max size
        final String groupId = reg.getGroup();
        if (groupId.length() > ConfigClientPerfCtrl.groupLengthMax) {
            throw new IllegalArgumentException("group length bigger than " + ConfigClientPerfCtrl.groupLengthMax
                    + " :" + groupId);
        }
        // check pub name over max size
        final String clientId = reg.getClientId();
        if (clientId.length() > ConfigClientPerfCtrl.publisherNameLengthMax) {
            throw new IllegalArgumentException("publisherName length bigger than "
                    + ConfigClientPerfCtrl.publisherNameLengthMax + " :" + clientId);
        }
        // check pub max count
        if (clients.size() >= ConfigClientPerfCtrl.pubCountMax) {
            throw new IllegalArgumentException("publisher count bigger than " + ConfigClientPerfCtrl.pubCountMax);
        }

        final String tenant = reg.getTenant();
        DefaultPublisher<T> publisher = (DefaultPublisher<T>) findExisting(reg);

        if (null != publisher) {
            log.info("########## [reuse-publisher] " + publisher);
        } else {
            log.info("[Registrar] Register new publisher. dataId=" + dataId + ", groupId=" + groupId + ", clientId="
                    + clientId + ", tenant=" + tenant + ", " + LocalAttribute.ATTRIBUTE_SERVER + "="
                    + reg.getLocalAttribute(LocalAttribute.ATTRIBUTE_SERVER) + ", "
                    + LocalAttribute.ATTRIBUTE_CENTER + "="
                    + reg.getLocalAttribute(LocalAttribute.ATTRIBUTE_CENTER));
            // Creation failures are logged and swallowed, so register returns null. The map is
            // only updated after construction succeeds.
            try {
                publisher = new DefaultPublisher<T>(reg);
                // The map is keyed by client id, so a new publisher with the same id as an old one
                // replaces it in the map.
                clients.put(clientId, publisher);
            } catch (Exception e) {
                log.error("%s", "[Internal] Exception in registering subscriber: ", e);
            }
        }
        return publisher;
    }

    /**
     * Unregister an existing publisher.
     * 
     * @param publisher
     * @return false if exception happened
     */
    static public boolean unregister(final Publisher<?> publisher) {
        if (null == publisher)
            throw new IllegalArgumentException("publisher is null");

        log.info("[Registrar] Unregister " + publisher.getRegistration());

        boolean ok = false;
        // The cast is inside the try, so an object that is not a DefaultPublisher also yields
        // false rather than an exception.
        try {
            ((DefaultPublisher<?>) publisher).unregister();
            ok = true;
        } catch (Exception e) {
            log.error("%s", "[Internal] Exception in unregistering subscriber: ", e);
        }
        return ok;
    }

    /**
     * @param clientId
     * @return null if no publisher found with input name {@link ClientRegistration#getClientId()}.
     */
    static public DefaultPublisher<?> find(String clientId) {
        return clients.get(clientId);
    }

    static synchronized boolean remove(Publisher<?> publisher) {
        // Looks the entry up by client id and returns true only if an entry was actually removed.
        return clients.remove(publisher.getClientId()) != null;
    }

    /**
     * Didn't count disabled instances.
     */
    static DefaultPublisher<?> findExisting(final PublisherRegistration<?> preg) {
        // A match needs an enabled publisher with the same dataId, group and tenant. After that,
        // both center attributes must be set and equal, or both must be absent with equal server
        // attributes. For example, a registration with center "c1" never matches a publisher whose
        // center is null.
        final String dataId = preg.getDataId();
        final String groupId = preg.getGroup();
        final String tenant = preg.getTenant();

        final String server = (String) preg.getLocalAttribute(LocalAttribute.ATTRIBUTE_SERVER);
        final String center = (String) preg.getLocalAttribute(LocalAttribute.ATTRIBUTE_CENTER);

        for (DefaultPublisher<?> publisher : clients.values()) {
            final String p_dataId = publisher.getDataId();
            final String p_groupId = publisher.getRegistration().getGroup();
            final String p_tenant = publisher.getRegistration().getTenant();
            final String p_server = (String) publisher.getRegistration().getLocalAttribute(
                    LocalAttribute.ATTRIBUTE_SERVER);
            final String p_center = (String) publisher.getRegistration().getLocalAttribute(
                    LocalAttribute.ATTRIBUTE_CENTER);

            if (publisher.isEnable() && p_dataId.equals(dataId) && p_groupId.equals(groupId)
                    && p_tenant.equals(tenant)) {
                if (center != null && p_center != null && p_center.equals(center)) {
                    return publisher;
                } else if (center == null && p_center == null && StringUtils.equals(p_server, server)) {
                    return publisher;
                }
            }
        }
        return null;
    }

    public static Iterator<DefaultPublisher<?>> publisherIterator() {
        // A live iterator over the registry, and it reflects concurrent registrations.
        return clients.values().iterator();
    }

    public static Collection<DefaultPublisher<?>> AllPublishers() {
        // A read-only view that still follows later changes to the registry.
        return Collections.unmodifiableCollection(clients.values());
    }
}
