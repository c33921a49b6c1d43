/*
 * Stand-in for the remoting library, which no registry serves: one TCP connection, client or
 * server side. Frames are [length][kind][id][Hessian 2 body]; a reader thread matches responses
 * to their requests and hands the peer's requests to the RequestProcessor registered for the
 * payload's class.
 */
package com.taobao.remoting;

import com.caucho.hessian.io.AbstractSerializerFactory;
import com.caucho.hessian.io.Hessian2Input;
import com.caucho.hessian.io.Hessian2Output;
import com.caucho.hessian.io.SerializerFactory;
import com.taobao.middleware.logger.Logger;
import com.taobao.middleware.logger.LoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class Connection {
    private static final Logger log = LoggerFactory.getLogger(Connection.class);

    private static final byte REQUEST = 0;
    private static final byte RESPONSE = 1;
    private static final byte ONEWAY = 2;
    private static final byte FAILURE = 3;

    private static final SerializerFactory serializerFactory = new SerializerFactory();
    static {
        // Every codec the class path declares, such as those of the protocol packets.
        for (AbstractSerializerFactory factory : ServiceLoader.load(AbstractSerializerFactory.class)) {
            serializerFactory.addFactory(factory);
        }
    }

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;
    private final Map<Class<?>, RequestProcessor<?>> processors;
    private final List<IOEventListener> listeners;
    private final int timeoutMillis;
    private final AtomicLong nextId = new AtomicLong();
    private final AtomicBoolean closed = new AtomicBoolean();
    private final Map<Long, SynchronousQueue<Object[]>> waiting = new ConcurrentHashMap<Long, SynchronousQueue<Object[]>>();
    volatile Client client;

    Connection(Socket socket, Map<Class<?>, RequestProcessor<?>> processors, List<IOEventListener> listeners,
               int timeoutMillis) throws IOException {
        this.socket = socket;
        this.in = new DataInputStream(socket.getInputStream());
        this.out = new DataOutputStream(socket.getOutputStream());
        this.processors = processors;
        this.listeners = listeners;
        this.timeoutMillis = timeoutMillis;
        socket.setTcpNoDelay(true);
    }

    void start() {
        Thread reader = new Thread(new Runnable() {
            public void run() {
                readLoop();
            }
        }, "remoting-reader-" + this);
        reader.setDaemon(true);
        reader.start();
        for (IOEventListener listener : listeners) {
            listener.connected(this);
        }
    }

    public Client getClient() {
        return client;
    }

    public String getLocalAddress() {
        return socket.getLocalAddress().getHostAddress();
    }

    public int getLocalPort() {
        return socket.getLocalPort();
    }

    public String getRemoteAddress() {
        return socket.getInetAddress().getHostAddress();
    }

    public int getRemotePort() {
        return socket.getPort();
    }

    public boolean isOpen() {
        return !closed.get();
    }

    /**
     * Sends a message the peer does not answer.
     */
    public void send(Object message) throws IOException {
        write(ONEWAY, nextId.incrementAndGet(), message);
    }

    Object invoke(Object request) throws RemotingException, InterruptedException {
        long id = nextId.incrementAndGet();
        SynchronousQueue<Object[]> answer = new SynchronousQueue<Object[]>();
        waiting.put(id, answer);
        try {
            write(REQUEST, id, request);
            Object[] reply = answer.poll(timeoutMillis, TimeUnit.MILLISECONDS);
            if (reply == null) {
                throw new RemotingException(isOpen() ? "no answer in " + timeoutMillis + " ms" : "connection closed");
            }
            if (reply[0] instanceof RemotingException) {
                throw (RemotingException) reply[0];
            }
            return reply[0];
        } catch (IOException e) {
            close();
            throw new RemotingException("send failed", e);
        } finally {
            waiting.remove(id);
        }
    }

    public void close() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        for (IOEventListener listener : listeners) {
            try {
                listener.closed(this);
            } catch (RuntimeException e) {
                log.warn("listener failed on close of " + this, e);
            }
        }
    }

    private void write(byte kind, long id, Object body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Hessian2Output hout = new Hessian2Output(bytes);
        hout.setSerializerFactory(serializerFactory);
        hout.writeObject(body);
        hout.close();
        synchronized (out) {
            out.writeInt(bytes.size());
            out.writeByte(kind);
            out.writeLong(id);
            bytes.writeTo(out);
            out.flush();
        }
    }

    private void readLoop() {
        try {
            while (isOpen()) {
                byte[] body = new byte[in.readInt()];
                byte kind = in.readByte();
                long id = in.readLong();
                in.readFully(body);
                Hessian2Input hin = new Hessian2Input(new ByteArrayInputStream(body));
                hin.setSerializerFactory(serializerFactory);
                Object message = hin.readObject();
                if (kind == RESPONSE || kind == FAILURE) {
                    SynchronousQueue<Object[]> answer = waiting.get(id);
                    Object reply = kind == FAILURE ? new RemotingException(String.valueOf(message)) : message;
                    if (answer == null || !answer.offer(new Object[] { reply }, timeoutMillis, TimeUnit.MILLISECONDS)) {
                        log.warn("late answer " + id + " dropped on " + this);
                    }
                } else {
                    handle(kind, id, message);
                }
            }
        } catch (Exception e) {
            if (isOpen()) {
                log.info("connection " + this + " ends: " + e);
            }
        } finally {
            close();
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void handle(byte kind, long id, Object message) throws IOException {
        RequestProcessor processor = message == null ? null : processors.get(message.getClass());
        try {
            if (processor == null) {
                throw new RemotingException("no processor for " + (message == null ? null : message.getClass()));
            }
            Object result = processor.handleRequest(message, this);
            if (kind == REQUEST) {
                write(RESPONSE, id, result);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            log.warn("request failed on " + this, e);
            if (kind == REQUEST) {
                write(FAILURE, id, String.valueOf(e));
            }
        }
    }

    @Override
    public String toString() {
        return getLocalAddress() + ":" + getLocalPort() + "->" + getRemoteAddress() + ":" + getRemotePort();
    }
}
