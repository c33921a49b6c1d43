/*
 * Stand-in for the config server, which cannot be had here: a small working server on loopback,
 * through the remoting stand-in. It keeps each live publisher's latest data per dataId and group,
 * answers registrations, acks each publish with its revision, and pushes the current data to the
 * subscribers of that dataId and group when it changes and right after they register. A
 * subscriber that sent !MetaDataGroup gets the data grouped by the publishers' !IpGroup, with
 * their instance metadata. A dropped connection drops its publishers and subscribers.
 */
package standin.configserver;

import com.taobao.config.client.utils.AttributeUtils;
import com.taobao.config.client.utils.ObserverDataUtils;
import com.taobao.config.common.Revision;
import com.taobao.config.common.protocol.AttributeElement;
import com.taobao.config.common.protocol.ProtocolElement;
import com.taobao.config.common.protocol.ProtocolPackage;
import com.taobao.config.common.protocol.ProtocolException;
import com.taobao.config.common.protocol.ProtocolPacket;
import com.taobao.config.common.protocol.PublisherDataElement;
import com.taobao.config.common.protocol.PublisherRegReqPacket;
import com.taobao.config.common.protocol.PublisherRegResultElement;
import com.taobao.config.common.protocol.SubscriberRegReqPacket;
import com.taobao.config.common.protocol.SubscriberRegResultElement;
import com.taobao.config.common.protocol.Swizzle;
import com.taobao.config.common.protocol.UserDataElement;
import com.taobao.config.common.protocol.UserDataGroupElement;
import com.taobao.config.common.protocol.UserDataResultElement;
import com.taobao.middleware.logger.Logger;
import com.taobao.middleware.logger.LoggerFactory;
import com.taobao.remoting.Connection;
import com.taobao.remoting.IOEventListener;
import com.taobao.remoting.RemotingServer;
import com.taobao.remoting.RequestProcessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigServerStandIn implements RequestProcessor<ProtocolPackage>, IOEventListener {
    private static final Logger log = LoggerFactory.getLogger(ConfigServerStandIn.class);

    /** A client of one connection: a publisher or a subscriber. */
    private static class Client {
        Connection          connection;
        String              clientId;
        String              key;              // dataId@group
        String              dataId;
        String              ipGroup;
        Map<String, String> meta  = Collections.emptyMap();
        List<Swizzle>       data;             // a publisher's, null until it publishes
        boolean             withMeta;         // a subscriber's: wants grouped data

        boolean is(Connection c, String id) {
            return connection == c && clientId.equals(id);
        }
    }

    private final List<Client> publishers  = new ArrayList<Client>();
    private final List<Client> subscribers = new ArrayList<Client>();
    private final Map<String, Long> revisions = new HashMap<String, Long>();
    private RemotingServer server;

    public synchronized void start(int port) throws IOException {
        Map<Class<?>, RequestProcessor<?>> processors = new HashMap<Class<?>, RequestProcessor<?>>();
        processors.put(ProtocolPackage.class, this);
        server = new RemotingServer(processors, Collections.<IOEventListener> singletonList(this), 3000);
        server.start(port);
        log.info("config server stand-in listens on 127.0.0.1:" + server.getPort());
    }

    public int getPort() {
        return server.getPort();
    }

    public void stop() throws InterruptedException {
        server.stop();
    }

    public synchronized Object handleRequest(ProtocolPackage request, Connection connection) {
        ProtocolPackage response = new ProtocolPackage();
        List<AttributeElement> pending = new ArrayList<AttributeElement>();
        Set<String> changed = new LinkedHashSet<String>();
        List<Client> newSubscribers = new ArrayList<Client>();
        Client lastSubscriber = null;
        for (ProtocolElement element : request) {
            if (element instanceof AttributeElement) {
                // Attributes after a subscriber's request are its own; the rest wait for the next
                // publisher data.
                pending.add((AttributeElement) element);
                if (lastSubscriber != null && AttributeElement.ATTRIBUTE_METADATA_GROUP.equals(((AttributeElement) element).getName())) {
                    lastSubscriber.withMeta = Boolean.parseBoolean(String.valueOf(((AttributeElement) element).getValue()));
                }
                continue;
            }
            lastSubscriber = null;
            if (element instanceof PublisherRegReqPacket) {
                PublisherRegReqPacket reg = (PublisherRegReqPacket) element;
                Client publisher = find(publishers, connection, reg.getClientId());
                if (publisher == null) {
                    publisher = register(publishers, connection, reg.getClientId(), reg.getDataId(), reg);
                    Object ipGroup = reg.getAttribute(AttributeElement.ATTRIBUTE_IPGROUP);
                    publisher.ipGroup = ipGroup == null ? ObserverDataUtils.DEFAULT_IP_GROUP : ipGroup.toString();
                }
                response.addElement(new PublisherRegResultElement(reg.getClientId()));
                pending.clear();
            } else if (element instanceof SubscriberRegReqPacket) {
                SubscriberRegReqPacket reg = (SubscriberRegReqPacket) element;
                Client subscriber = find(subscribers, connection, reg.getClientId());
                if (subscriber == null) {
                    subscriber = register(subscribers, connection, reg.getClientId(), reg.getDataId(), reg);
                }
                subscriber.withMeta = Boolean.parseBoolean(String.valueOf(reg.getAttribute(AttributeElement.ATTRIBUTE_METADATA_GROUP)));
                response.addElement(new SubscriberRegResultElement(reg.getClientId()));
                newSubscribers.add(subscriber);
                lastSubscriber = subscriber;
                pending.clear();
            } else if (element instanceof PublisherDataElement) {
                response.addElement(publish((PublisherDataElement) element, connection, pending, changed));
                pending.clear();
            }
        }
        for (Client subscriber : newSubscribers) {
            response.addElement(dataFor(subscriber));
        }
        for (String key : changed) {
            push(key);
        }
        return response;
    }

    private UserDataResultElement publish(PublisherDataElement element, Connection connection,
                                          List<AttributeElement> attributes, Set<String> changed) {
        Client publisher = find(publishers, connection, element.clientId);
        if (publisher == null) {
            return new UserDataResultElement(element.dataId, element.clientId, element.revision,
                new ProtocolException("publisher not registered"));
        }
        for (AttributeElement attribute : attributes) {
            if (AttributeUtils.ATTRIBUTE_INSTANCE_META.equals(attribute.getName())) {
                @SuppressWarnings("unchecked")
                Map<String, String> meta = (Map<String, String>) attribute.getValue();
                publisher.meta = meta;
            }
        }
        if (element.getData().isEmpty()) {
            publishers.remove(publisher);
            log.info("unregistered " + element.clientId + " of " + publisher.key);
        } else {
            publisher.data = new ArrayList<Swizzle>(element.getData());
            log.info("published " + element.clientId + " rev." + element.revision + " of " + publisher.key);
        }
        changed.add(publisher.key);
        return new UserDataResultElement(element.dataId, element.clientId, element.revision, null);
    }

    /** The data of dataId@group changed: pushes it, at its next revision, to each of its subscribers. */
    private void push(String key) {
        Long revision = revisions.get(key);
        revisions.put(key, revision == null ? 1L : revision + 1);
        for (Client subscriber : subscribers) {
            if (subscriber.key.equals(key)) {
                ProtocolPackage pkg = new ProtocolPackage();
                pkg.addElement(dataFor(subscriber));
                try {
                    subscriber.connection.send(pkg);
                } catch (IOException e) {
                    log.warn("push to " + subscriber.clientId + " failed: " + e);
                }
            }
        }
    }

    private ProtocolElement dataFor(Client subscriber) {
        Long revision = revisions.get(subscriber.key);
        revision = revision == null ? 0L : revision;
        Map<String, List<Swizzle>> groups = new LinkedHashMap<String, List<Swizzle>>();
        Map<String, List<Map<String, Integer>>> baseData = new HashMap<String, List<Map<String, Integer>>>();
        Map<String, List<String>> pools = new HashMap<String, List<String>>();
        Map<String, Integer> sizes = new HashMap<String, Integer>();
        Map<String, Boolean> gzip = new HashMap<String, Boolean>();
        UserDataElement flat = new UserDataElement(subscriber.dataId, new Revision(revision));
        for (Client publisher : publishers) {
            if (!publisher.key.equals(subscriber.key) || publisher.data == null) {
                continue;
            }
            if (!groups.containsKey(publisher.ipGroup)) {
                groups.put(publisher.ipGroup, new ArrayList<Swizzle>());
                baseData.put(publisher.ipGroup, new ArrayList<Map<String, Integer>>());
                pools.put(publisher.ipGroup, new ArrayList<String>());
                gzip.put(publisher.ipGroup, false);
            }
            // Metadata travels as indexes into the group's string pool.
            List<String> pool = pools.get(publisher.ipGroup);
            Map<String, Integer> indexes = new HashMap<String, Integer>();
            for (Map.Entry<String, String> entry : publisher.meta.entrySet()) {
                if (!pool.contains(entry.getValue())) {
                    pool.add(entry.getValue());
                }
                indexes.put(entry.getKey(), pool.indexOf(entry.getValue()));
            }
            for (Swizzle datum : publisher.data) {
                groups.get(publisher.ipGroup).add(datum);
                baseData.get(publisher.ipGroup).add(indexes);
                flat.addDatum(datum);
            }
            sizes.put(publisher.ipGroup, groups.get(publisher.ipGroup).size());
        }
        if (!subscriber.withMeta) {
            flat.clientIds = new String[] { subscriber.clientId };
            return flat;
        }
        UserDataGroupElement grouped = new UserDataGroupElement(subscriber.dataId, new Revision(revision));
        grouped.clientIds = new String[] { subscriber.clientId };
        grouped.setDataMap(groups);
        grouped.setBaseDataMap(baseData);
        grouped.setStrBufferPoolMap(pools);
        grouped.setisGzipMap(gzip);
        grouped.ipGroupDataSize = sizes;
        return grouped;
    }

    private static Client find(List<Client> clients, Connection connection, String clientId) {
        for (Client client : clients) {
            if (client.is(connection, clientId)) {
                return client;
            }
        }
        return null;
    }

    private static Client register(List<Client> clients, Connection connection, String clientId, String dataId,
                                   ProtocolPacket reg) {
        Object group = reg.getAttribute(AttributeElement.ATTRIBUTE_GROUP);
        Client client = new Client();
        client.connection = connection;
        client.clientId = clientId;
        client.dataId = dataId;
        client.key = dataId + "@" + (group == null ? "DEFAULT_GROUP" : group);
        clients.add(client);
        log.info("registered " + clientId + " for " + client.key);
        return client;
    }

    public void connected(Connection connection) {
        log.info("client connected: " + connection);
    }

    public synchronized void closed(Connection connection) {
        Set<String> changed = new LinkedHashSet<String>();
        for (Client publisher : new ArrayList<Client>(publishers)) {
            if (publisher.connection == connection) {
                publishers.remove(publisher);
                changed.add(publisher.key);
            }
        }
        for (Client subscriber : new ArrayList<Client>(subscribers)) {
            if (subscriber.connection == connection) {
                subscribers.remove(subscriber);
            }
        }
        for (String key : changed) {
            push(key);
        }
        log.info("client disconnected: " + connection);
    }
}
