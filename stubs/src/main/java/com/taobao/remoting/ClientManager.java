/*
 * Stand-in for the remoting library, which no registry serves: opens client connections from
 * URLs of the form host:port?_CONNECTTIMEOUT=ms&_TIMEOUT=ms&..., serialized with Hessian 2.
 */
package com.taobao.remoting;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ClientManager {
    private static final int DEFAULT_TIMEOUT = 3000;

    public ClientFuture getAsync(String appName, final String url, final List<IOEventListener> listeners,
                                 final Map<Class<?>, RequestProcessor<?>> processors) {
        FutureTask<Client> task = new FutureTask<Client>(new Callable<Client>() {
            public Client call() throws Exception {
                return connect(url, listeners, processors);
            }
        });
        Thread thread = new Thread(task, "remoting-connect-" + appName);
        thread.setDaemon(true);
        thread.start();
        return new ClientFuture(task);
    }

    private static Client connect(String url, List<IOEventListener> listeners,
                                  Map<Class<?>, RequestProcessor<?>> processors) throws Exception {
        int q = url.indexOf('?');
        String address = q < 0 ? url : url.substring(0, q);
        Map<String, String> params = new HashMap<String, String>();
        if (q >= 0) {
            for (String pair : url.substring(q + 1).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    params.put(kv[0], kv[1]);
                }
            }
        }
        int colon = address.lastIndexOf(':');
        String host = address.substring(0, colon);
        int port = Integer.parseInt(address.substring(colon + 1));

        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), intParam(params, "_CONNECTTIMEOUT"));
        Connection connection = new Connection(socket, processors, listeners, intParam(params, "_TIMEOUT"));
        Client client = new Client(connection);
        connection.client = client;
        connection.start();
        return client;
    }

    private static int intParam(Map<String, String> params, String name) {
        String value = params.get(name);
        return value == null ? DEFAULT_TIMEOUT : Integer.parseInt(value);
    }

    public static class ClientFuture {
        private final FutureTask<Client> task;

        ClientFuture(FutureTask<Client> task) {
            this.task = task;
        }

        /**
         * A timeout of 0 or less waits until the connect ends, which _CONNECTTIMEOUT bounds.
         */
        public Client get(long timeoutMillis) throws RemotingException, InterruptedException {
            try {
                return timeoutMillis <= 0 ? task.get() : task.get(timeoutMillis, TimeUnit.MILLISECONDS);
            } catch (ExecutionException e) {
                throw new RemotingException("connect failed: " + e.getCause(), e.getCause());
            } catch (TimeoutException e) {
                task.cancel(true);
                throw new RemotingException("connect timed out after " + timeoutMillis + " ms");
            }
        }
    }
}
