/*
 * Stand-in for the remoting library, which no registry serves: its server side, used by the
 * config-server stand-in. Accepts TCP connections and answers them with the same framing and
 * Hessian 2 codecs as the client side.
 */
package com.taobao.remoting;

import com.taobao.middleware.logger.Logger;
import com.taobao.middleware.logger.LoggerFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class RemotingServer {
    private static final Logger log = LoggerFactory.getLogger(RemotingServer.class);

    private final ServerSocket serverSocket = new ServerSocket();
    private final Map<Class<?>, RequestProcessor<?>> processors;
    private final List<IOEventListener> listeners;
    private final List<Connection> connections = new CopyOnWriteArrayList<Connection>();
    private final int timeoutMillis;
    private Thread acceptor;

    public RemotingServer(Map<Class<?>, RequestProcessor<?>> processors, List<IOEventListener> listeners,
                          int timeoutMillis) throws IOException {
        this.processors = processors;
        this.listeners = new CopyOnWriteArrayList<IOEventListener>(listeners);
        this.timeoutMillis = timeoutMillis;
        this.listeners.add(new IOEventListener() {
            public void connected(Connection connection) {
            }

            public void closed(Connection connection) {
                connections.remove(connection);
            }
        });
    }

    /**
     * Binds to the loopback address; port 0 takes a free one.
     */
    public void start(int port) throws IOException {
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        acceptor = new Thread(new Runnable() {
            public void run() {
                acceptLoop();
            }
        }, "remoting-server-" + getPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /**
     * Returns once the port is free again: the socket closes when the accepting thread leaves it.
     */
    public void stop() throws InterruptedException {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        acceptor.join();
        for (Connection connection : connections) {
            connection.close();
        }
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Connection connection = new Connection(socket, processors, listeners, timeoutMillis);
                connections.add(connection);
                connection.start();
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    log.warn("accept failed", e);
                }
            }
        }
    }
}
