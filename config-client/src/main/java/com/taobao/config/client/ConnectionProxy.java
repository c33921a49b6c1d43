/*
 * Manages one server list's connection to a config server through the remoting library's client
 * manager. connect walks the server list until one address yields a live client, waiting out
 * failover mode before each attempt and sleeping five seconds after each failure; redirectServer
 * tries a single given address. Each remote URL combines the host, the server's port or a
 * system-property override, and fixed serialization, heartbeat and timeout settings. It also
 * carries a code for the server list. Successful connections are recorded in a static
 * connection-to-server-list map, and sendReceive exchanges one package synchronously on the
 * current client.
 */
package com.taobao.config.client;

import com.taobao.config.client.remoting.ConnectionListener;
import com.taobao.config.client.remoting.ConnectionRequestProcessor;
import com.taobao.config.common.ConfigServerURL;
import com.taobao.config.common.protocol.ProtocolElement;
import com.taobao.config.common.protocol.ProtocolPackage;
import com.taobao.config.common.protocol.VersionElement;
import com.taobao.middleware.logger.Logger;
import com.taobao.remoting.Client;
import com.taobao.remoting.ClientManager;
import com.taobao.remoting.Connection;
import com.taobao.remoting.IOEventListener;
import com.taobao.remoting.Remoting;
import com.taobao.remoting.RemotingException;
import com.taobao.remoting.RequestProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ConnectionProxy {
    private final static Logger                           log                    = ConfigClientLogger
                                                                                         .getLogger(ConnectionProxy.class);
    /**
     * In seconds, and sent as the idle timeout; the two timeouts below are in milliseconds.
     */
    private static int                                    HEARTBEAT_PERIOD       = 5;                                                 //second
    private static int                                    CONNECTION_TIMEOUT     = 3000;                                             //ms
    private static int                                    COMMUNICATION_TIMEOUT  = 3000;                                             //ms
    /**
     * When the system property configserver.client.port is set, it replaces every server's own
     * port in makeRemotingUrl.
     */
    private static String                                 port                   = null;
    static {
        String definPort = System.getProperty("configserver.client.port");
        if (null != definPort) {
            port = definPort;
        }
    }

    private static final String                           APP_NAME               = ConnectionProxy.class
                                                                                         .getPackage()
                                                                                         .toString();
    /**
     * Shared by all proxies so a connection can be mapped back to its server list; an entry is
     * added on every successful connectTo.
     */
    public static final ConcurrentMap<Connection, ServerListManager> allConnection          = new ConcurrentHashMap<Connection, ServerListManager>();

    /**
     * The listener and the request processor are both built from the server list's worker, so
     * connection events and server-sent packages reach that worker.
     */
    private List<IOEventListener>                         connectionListeners    = new ArrayList<IOEventListener>(1);
    private Map<Class<?>, RequestProcessor<?>>            requestProcessors      = new HashMap<Class<?>, RequestProcessor<?>>();

    private final ServerListManager                       serverMgr;
    /**
     * Within this class, only connect assigns it; connectTo and redirectServer return a client
     * without storing it.
     */
    protected volatile Client                             client                 = null;
    /**
     * Counts successful connectTo calls, including the first connection.
     */
    protected int                                         reConnected            = 0;

    ConnectionProxy(ServerListManager serverMgr) {
        this.serverMgr = serverMgr;
        connectionListeners.add(new com.taobao.config.client.remoting.ConnectionListener(serverMgr
            .getConfigClientWork()));
        requestProcessors.put(ProtocolPackage.class, new ConnectionRequestProcessor(
            serverMgr.getConfigClientWork()));
    }

    /**
     * Blocks while rolling through the servers.
     * 
     * @throws InterruptedException
     */
    boolean connect() throws InterruptedException {
        // Rolls only when not connected, so a live client is kept. The result reflects whatever
        // roll returned, including null.
        if (!isConnected()) {
            client = roll(); // rolling to connect to valid server.
        }
        return isConnected();
    }

    /**
     * Tries each server in turn until one connects.
     * 
     * @return the connected client, or null if none could be reached
     * @throws InterruptedException
     */
    protected Client roll() throws InterruptedException {
        // With three unreachable servers, roll sleeps three times, about fifteen seconds plus
        // connection timeouts, before returning null.
        Iterator<ConfigServerURL> iter = serverMgr.iterator();
        while (iter.hasNext()) {
            this.serverMgr.getConfigClientWork().waitUntilNormalMode();

            try {
                Client client = connectTo(iter.next(), connectionListeners, requestProcessors);
                if (null != client) {
                    return client;
                }
            } catch (Exception e) {
                log.error("%s", "[Global] Unexpected exception in server rolling: ", e);
            }
            // The sleep also follows the last failed address; an interrupt during it propagates as
            // InterruptedException.
            Thread.sleep(5000L);
        }
        return null;
    }

    /**
     * Makes one attempt at the given address only. A failure or exception yields null.
     */
    protected Client redirectServer(ConfigServerURL configServerURL) throws InterruptedException {
        this.serverMgr.getConfigClientWork().waitUntilNormalMode();

        try {
            Client client = connectTo(configServerURL, connectionListeners, requestProcessors);
            if (null == client) {
                return null;
            }
            return client;
        } catch (Exception e) {
            log.error("%s", "[Global] redirectServer Unexpected exception in server redirectServer: ", e);
        }
        return null;
    }

    /**
     * 异步连接远程ConfigServer
     */
    public synchronized Client connectTo(ConfigServerURL address,
                                         List<IOEventListener> connListeners,
                                         Map<Class<?>, RequestProcessor<?>> requestProcessors) {
        log.info("[Global] Connecting to " + address + "...");
        String remotingUrl = makeRemotingUrl(address);
        ClientManager.ClientFuture cf = getClientManager().getAsync(APP_NAME, remotingUrl, connectionListeners, requestProcessors);

        try {
            // A timeout of -1 is passed to the future; a null or disconnected client counts as a
            // failure.
            Client client = cf.get(-1L); //IP连接获取到的是远程的已经连接好的client,连接不可用则返回null
            if (null == client || !client.isConnected()) {
                return null;
            }

            log.info("[Global] Successfully connected to server: " + address);
            // Registered before returning, so lookups by connection find this server list.
            allConnection.put(client.getConnection(), this.serverMgr);
            reConnected++;
            return client;
        } catch (Exception e) {
            log.warn("Failed to connect to " + address + " due to " + e);
        }
        return null;
    }

    /**
     * Destroys the current client but keeps the reference, so isConnected afterwards depends on
     * what client.isConnected reports.
     */
    void close() {
        if (client == null) {
            return;
        }
        try {
            client.destroy();
        } catch (Throwable t) {
            log.error("%s", "[Network] Failed to close connection due to " + t);
        }

    }

    boolean isConnected() {
        return client != null && client.isConnected();
    }

    ProtocolPackage sendReceive(ProtocolPackage request) throws InterruptedException,
                                                        RemotingException, RuntimeException {
        // Throws instead of connecting, so callers must call connect first.
        if (!isConnected()) {
            throw new IllegalStateException("Not connected");
        }

        log.debug("[Message] Sending request: " + request.countElements() + " elements.");
        if (log.isDebugEnabled()) {
            dump(request);
        }

        // Blocks for the reply; any reply that is not a package, including null, is logged at
        // debug level and null is returned.
        Object object = client.invokeWithSync(request, null);
        if (!(object instanceof ProtocolPackage)) {
            log.debug("[Message] Invalid server response: "
                      + (object == null ? "(NULL)" : object.getClass()));
            return null;
        }

        ProtocolPackage response = (ProtocolPackage) object;
        log.debug("[Message] Server response: " + response.countElements() + " elements");

        if (log.isDebugEnabled()) {
            dump(response);
        }

        return response;
    }

    void dump(ProtocolPackage message) {

        for (ProtocolElement element : message) {
            // Version elements are left out of the debug dump.
            if (element.getClass() == VersionElement.class) {
                continue;
            }

            log.debug("[Message] >> " + element);
        }
    }

    private String makeRemotingUrl(ConfigServerURL address) {
        // The query keeps its leading '?' and is appended after a final '&'. With no query, host h
        // and port 8000, the result is
        // h:8000?_SERIALIZETYPE=2&_AUTORECONNECT=false&_HEARBEAT=true&_IDLETIMEOUT=5&_CONNECTTIMEOUT=3000&_TIMEOUT=3000&_SERVERMGRCODE=<hash>&.
        int idx = address.toString().indexOf('?');
        String query = idx > 0 ? address.toString().substring(idx) : "";

        StringBuilder addUrl = new StringBuilder();
        addUrl.append(address.getHost() + ":"
                      + (port == null ? address.getPort() : port) + "?");
        // 序列化方式
        addUrl.append("_SERIALIZETYPE=2");
        // 客户端是否可重连
        addUrl.append("&_AUTORECONNECT=" + "false");
        // 是否心跳处理
        addUrl.append("&_HEARBEAT=" + "true");
        // 心脏跳动间隔
        addUrl.append("&_IDLETIMEOUT=" + String.valueOf(HEARTBEAT_PERIOD));
        // 连接超时时间
        addUrl.append("&_CONNECTTIMEOUT=" + String.valueOf(CONNECTION_TIMEOUT));
        // 请求超时时间
        addUrl.append("&_TIMEOUT=" + String.valueOf(COMMUNICATION_TIMEOUT));
        // Server lists with different hash codes produce different URLs even for the same host and
        // port.
        addUrl.append("&_SERVERMGRCODE=" + String.valueOf(serverMgr.hashCode()));
        addUrl.append("&" + query);
        return addUrl.toString();
    }

    /**
     * Subclasses can override this to supply another ClientManager.
     */
    protected ClientManager getClientManager() {
        return Remoting.clientMgr();
    }

    public int getReConnected() {
        return reConnected;
    }
}
