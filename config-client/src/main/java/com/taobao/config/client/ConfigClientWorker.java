/*
 * Runs a background loop that waits up to three seconds between passes, or less when signalled.
 * Each pass drains the server packages queued in the mailbox, then collects the registered
 * publishers and subscribers bound to this worker's server list. It sends their unsynchronized
 * state to the server in batched packages. Every incoming package, whether from the mailbox or a
 * reply, is handed element by element to a shared processor hub. A pass blocks while failover mode
 * is on, and connects through the server list's connection proxy only when a batch has something
 * to send; it records the resulting client for closeConnection.
 */
package com.taobao.config.client;

import com.taobao.config.client.exception.ExcEvent;
import com.taobao.config.client.exception.ExcEventDispatch;
import com.taobao.config.client.exception.ExcType;
import com.taobao.config.client.processor.ElementProcessorHub;
import com.taobao.config.common.protocol.ProtocolElement;
import com.taobao.config.common.protocol.ProtocolPackage;
import com.taobao.middleware.logger.Logger;
import com.taobao.remoting.Client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * {@link ConfigClientWorker}<br>
 * 客户端自己的工作线程，客户端长连接的超时重连机制和逻辑也是在这个类中完成
 * 
 */
public class ConfigClientWorker implements Runnable {
    private static final Logger log                    = ConfigClientLogger.getLogger(ConfigClientWorker.class);

    /**
     * Shared by every worker; each element is processed together with the package it came from.
     */
    private static final ElementProcessorHub processorManager = new ElementProcessorHub();

    /**
     * The static MAX_MAILBOX_SIZE is set when the class initializes, before any instance exists,
     * so the capacity is 2048 even though it is declared below.
     */
    private final BlockingQueue<ProtocolPackage> mailbox = new LinkedBlockingQueue<ProtocolPackage>(MAX_MAILBOX_SIZE);
    private static int MAX_MAILBOX_SIZE = 2048;

    private static final int SEND_BATCH = 32;
    private final ServerListManager serverListManager;

    /**
     * Assigned only by ensureConnected after a connect attempt, and read only by closeConnection.
     */
    private volatile Client client                     = null;
    private volatile boolean                           isContinue      = true;
    /**
     * With capacity one, several signal calls made before the next rest collapse into a single
     * wakeup, and offer never blocks.
     */
    private BlockingQueue<Object>                      bell            = new ArrayBlockingQueue<Object>(1);
    private Object                                     bellItem        = new Object();

    public ConfigClientWorker(ServerListManager serverListManager) {
        this.serverListManager = serverListManager;
    }

    public ServerListManager getServerListManager() {
        return serverListManager;
    }

    public BlockingQueue<ProtocolPackage> getMailbox() {
        return mailbox;
    }

    /**
     * BLOCKS
     */
    public void waitUntilNormalMode() {
        // Rechecks the mode every five seconds, or sooner if something notifies this worker. Any
        // exception, including interruption, is logged and the wait continues.
        while (RunMode.isFailoverMode()) {
            try {
                synchronized (this) {
                    wait(TimeUnit.SECONDS.toMillis(5));
                }
            } catch (Exception e) {
                log.error("%s", "error when waiting for normal mode: " + e.toString(), e);
            }
        }
    }

    /**
     * Close TCP connection.
     */
    public void closeConnection() {
        // There is nothing to destroy before the first connect attempt has stored a client.
        if (client == null) {
            return;
        }

        try {
            client.destroy();
        } catch (Throwable t) {
            log.error("%s", "[Network] Failed to close connection due to " + t);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Runnable#run()
     */
    public void run() {
        log.info("[Global] Deliverer thread is starting...");
        // Any exception from runOnce, including a rethrown InterruptedException, is logged and the
        // loop goes on; rest runs after every pass, whether it succeeded or failed.
        while (isContinue) {
            try {
                runOnce();
            } catch (Exception e) {
                log.error("%s", "[Internal] Unhandled exception in deliverer: ", e);
            } finally {
                try {
                    // Sleeps up to three seconds, or returns early once signal has been called.
                    rest(3000L);
                } catch (Exception e) {
                    log.error("%s", "[Internal] rest is error Unhandled exception in deliverer: ", e);
                }
            }
        }
    }

    /**
     * Wakes the run loop out of rest early; it does nothing if a wakeup is already pending.
     */
    public void signal() {
        bell.offer(bellItem);
    }

    /**
     * {@link ConfigClientWorker#rest}<br>
     * 控制Runloop的休眠时间（每次轮训发送清求给server的间隔）
     * 
     *
     */
    private void rest(long timeoutMs) throws InterruptedException {
        // The polled item is discarded; only the wakeup matters.
        bell.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /**
     * {@link ConfigClientWorker#runOnce}<br>
     * 注册信息的定时发送（心跳信息也是在这个方法发送给Server）
     * @throws InterruptedException
     * 
     *
     */
    private void runOnce() throws InterruptedException {
        // While failover mode is on, the whole pass waits here, so no mailbox draining or sending
        // happens.
        waitUntilNormalMode();

        ProtocolPackage message;
        // Drain server messages!
        while (mailbox.size() > 0) {
            while ((message = mailbox.poll()) != null) {
                handleServerMessage(message);
            }
        }
        // Gather publishers/subscribers that belong to this worker's server list.
        Map<ServerListManager, List<DefaultDataClient>> clientGroups = new HashMap<ServerListManager, List<DefaultDataClient>>();
        Iterator<?> iter = FluentIterator.asIterator(PublisherRegistrar.publisherIterator(),
                SubscriberRegistrar.subscriberIterator());
        for (; iter.hasNext();) {
            DefaultDataClient dataClient = (DefaultDataClient) iter.next();
            // Server lists are compared by reference; clients bound to any other list are skipped.
            if (this.serverListManager != dataClient.serverMgr) {
                continue;
            } else {
                List<DefaultDataClient> clients = clientGroups.get(dataClient.serverMgr);
                if (null == clients) {
                    clients = new ArrayList<DefaultDataClient>();
                    clientGroups.put(dataClient.serverMgr, clients);
                }
                clients.add(dataClient);
            }
        }

        // Organize request for each group (bi-directional communication between client and server).
        for (Map.Entry<ServerListManager, List<DefaultDataClient>> entry : clientGroups.entrySet()) {
            ServerListManager serverMgr = entry.getKey();
            List<DefaultDataClient> clients = entry.getValue();
            // Disabled clients go first.
            Collections.sort(clients, new Comparator<DefaultDataClient>() {
                public int compare(DefaultDataClient defaultDataClient, DefaultDataClient other) {
                    if (defaultDataClient.isDisable() && !other.isDisable()) {
                        return -1;
                    } else if (other.isDisable() && !defaultDataClient.isDisable()) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });
            Iterator<DefaultDataClient> clientIter = clients.iterator();

            while (clientIter.hasNext()) {
                ProtocolPackage pkg = new ProtocolPackage();

                // The test is <=, so one batch consumes up to SEND_BATCH + 1 clients; 70 clients
                // give batches of 33, 33 and 4. Synchronized clients still use up a slot but add
                // nothing.
                for (int actualCount = 0; clientIter.hasNext() && actualCount <= SEND_BATCH; actualCount++) {
                    DefaultDataClient dataClient = clientIter.next();
                    if (!dataClient.isSynchronized()) {
                        dataClient.addPackage(pkg);
                    }
                }

                // Batches with one element or none are not sent, and no connection attempt is made
                // for them.
                if (pkg.countElements() > 1) {
                    if (!ensureConnected(serverMgr)) {
                        // If no server can be reached, the remaining batches are dropped until the
                        // next pass.
                        break;
                    }
                    try {
                        // Send request to server.
                        handleServerMessage(serverMgr.connectionProxy.sendReceive(pkg));
                    } catch (InterruptedException i) {
                        // Interruption leaves runOnce at once; run then logs it as an ordinary
                        // exception.
                        throw i;
                    } catch (Throwable t) {
                        // Any other failure is logged and reported as an exception event, and the
                        // next batch is still tried.
                        log.error("%s", "[Network] Request failed due to " + t);
                        ExcEventDispatch.fireEvent(new ExcEvent(ExcType.UKNOWN, "[Network] Request failed due to " + t));
                    }
                }
            }

        }
    }

    /**
     * Returns at once if already connected. Otherwise connect blocks while it tries servers in
     * turn, and the proxy's client, which may be null, is saved for closeConnection.
     */
    private boolean ensureConnected(ServerListManager serverMgr) throws InterruptedException {
        // Test connection.
        if (serverMgr.connectionProxy.isConnected()) {
            return true;
        }
        log.info("[Global] Connecting to servers... " + serverMgr);
        boolean connected = serverMgr.connectionProxy.connect();
        client = serverMgr.connectionProxy.client;
        return connected;
    }

    private void handleServerMessage(ProtocolPackage message) {
        // A failing element is logged and skipped, so the rest of the package is still processed.
        for (ProtocolElement element : message) {
            try {
                processorManager.processMessage(element, message);
            } catch (Exception e) {
                log.warn("Exception in processing " + element.getClass().getName() + ": ", e);
            }
        }
    }

}
