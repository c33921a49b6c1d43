package com.taobao.config.client;

import com.taobao.config.common.protocol.ProtocolPackage;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base of publishers and subscribers: the registration, the server list manager whose worker
 * talks to the server for this client, and the client's state as the worker sees it.
 */
abstract class DefaultDataClient implements DataClient {
    protected final DataClientRegistration registration;
    final ServerListManager                serverMgr;
    private final AtomicBoolean            disabled   = new AtomicBoolean(false);
    private volatile boolean               registered = false;

    DefaultDataClient(DataClientRegistration registration) {
        this.registration = registration;
        this.serverMgr = initServerManager();
    }

    abstract ServerListManager initServerManager();

    /**
     * True when the server needs to hear nothing from this client.
     */
    abstract boolean isSynchronized();

    /**
     * Adds what the server needs to hear from this client to the package.
     */
    public abstract void addPackage(ProtocolPackage packagee);

    public DataClientRegistration getRegistration() {
        return registration;
    }

    public String getClientId() {
        return registration.getClientId();
    }

    public String getDataId() {
        return registration.getDataId();
    }

    public ServerListManager getServerListManager() {
        return serverMgr;
    }

    public boolean isEnable() {
        return !disabled.get();
    }

    public boolean isDisable() {
        return disabled.get();
    }

    /**
     * @return true only for the call that disabled the client
     */
    boolean setDisable() {
        return disabled.compareAndSet(false, true);
    }

    public boolean isRegistered() {
        return registered;
    }

    public boolean isNotRegistered() {
        return !registered;
    }

    /**
     * Called when the server's registration result for this client arrives.
     */
    public void setRegistered() {
        registered = true;
    }

    /**
     * The connection is gone, so the client registers again on the next one.
     */
    public void onServerDisconnected() {
        registered = false;
    }

    void signalWorker() {
        serverMgr.getConfigClientWork().signal();
    }

    /**
     * Drops a disabled client that the server need no longer hear of from its registrar: a
     * subscriber once disabled, a publisher once disabled and not registered. A registered
     * publisher stays until the server acks its unregister.
     *
     * @return true when the client was dropped
     */
    boolean cleanUpIfNecessary() {
        if (isEnable()) {
            return false;
        }
        if (this instanceof DefaultSubscriber) {
            SubscriberRegistrar.remove((DefaultSubscriber) this);
            return true;
        }
        if (isNotRegistered()) {
            PublisherRegistrar.remove((DefaultPublisher<?>) this);
            return true;
        }
        return false;
    }
}
