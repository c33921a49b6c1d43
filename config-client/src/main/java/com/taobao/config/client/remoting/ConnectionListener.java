/*
 * Reacts to the connection of one worker: when it closes, the connection is dropped from the
 * proxy's set and each publisher and subscriber that uses the worker's server list manager is
 * marked unregistered. The worker is then signalled, so it reconnects and registers those clients
 * again.
 */
package com.taobao.config.client.remoting;

import com.taobao.config.client.ConfigClientLogger;
import com.taobao.config.client.ConfigClientWorker;
import com.taobao.config.client.ConnectionProxy;
import com.taobao.config.client.DefaultPublisher;
import com.taobao.config.client.DefaultSubscriber;
import com.taobao.config.client.PublisherRegistrar;
import com.taobao.config.client.SubscriberRegistrar;
import com.taobao.middleware.logger.Logger;
import com.taobao.remoting.Connection;
import com.taobao.remoting.IOEventListener;

import java.util.Iterator;

/**
 * When the connection of a worker closes, every client of its server list must register again,
 * and the worker is woken to reconnect.
 */
public class ConnectionListener implements IOEventListener {
    private static final Logger      log = ConfigClientLogger.getLogger(ConnectionListener.class);
    private final ConfigClientWorker worker;

    public ConnectionListener(ConfigClientWorker worker) {
        this.worker = worker;
    }

    public void connected(Connection connection) {
        log.info("[Network] connected " + connection);
    }

    public void closed(Connection connection) {
        log.warn("[Network] disconnected " + connection);
        // Drops the closed connection from the set of all connections.
        ConnectionProxy.allConnection.remove(connection);
        for (Iterator<DefaultPublisher<?>> it = PublisherRegistrar.publisherIterator(); it.hasNext();) {
            DefaultPublisher<?> publisher = it.next();
            // Compares the managers by identity, so only clients of this worker's server list are
            // affected; clients served over other connections keep their state.
            if (publisher.getServerListManager() == worker.getServerListManager()) {
                // Clears the registered flag, so the client registers again on the next
                // connection.
                publisher.onServerDisconnected();
            }
        }
        for (Iterator<DefaultSubscriber> it = SubscriberRegistrar.subscriberIterator(); it.hasNext();) {
            DefaultSubscriber subscriber = it.next();
            if (subscriber.getServerListManager() == worker.getServerListManager()) {
                subscriber.onServerDisconnected();
            }
        }
        // Signals only after every flag is cleared, so the woken worker sees all clients that must
        // register again.
        worker.signal();
    }
}
