/*
 * Stand-in for the remoting library, which no registry serves: the client end of one TCP
 * connection.
 */
package com.taobao.remoting;

public class Client {
    private final Connection connection;

    Client(Connection connection) {
        this.connection = connection;
    }

    public boolean isConnected() {
        return connection.isOpen();
    }

    public void destroy() {
        connection.close();
    }

    public Connection getConnection() {
        return connection;
    }

    /**
     * Sends the request and waits for the answer as long as the URL's _TIMEOUT allows. The control
     * argument is not used.
     */
    public Object invokeWithSync(Object request, Object control) throws RemotingException, InterruptedException {
        return connection.invoke(request);
    }
}
