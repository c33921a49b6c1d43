/*
 * Runs a daemon loop that takes subscribers from a queue one at a time and has each signal its
 * observers. Observer calls therefore run one after another on this thread, in the order the
 * subscribers were queued.
 */
package com.taobao.config.client;

import com.taobao.middleware.logger.Logger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The one thread that calls the observers of subscribers, in the order the updates came.
 */
class NotifierThread extends Thread {
    private static final Logger                 log   = ConfigClientLogger.getLogger(NotifierThread.class);

    /**
     * A subscriber queued twice is taken and signalled twice; the queue is unbounded, so adding
     * never blocks.
     */
    final BlockingQueue<DefaultSubscriber>      queue = new LinkedBlockingQueue<DefaultSubscriber>();

    NotifierThread() {
        super("ConfigClient-Notifier");
        setDaemon(true);
    }

    @Override
    public void run() {
        while (true) {
            try {
                // take blocks while the queue is empty; only an interrupt ends the loop.
                queue.take().signalObservers();
            } catch (InterruptedException e) {
                log.warn("[Notifier] interrupted, stops.");
                return;
            } catch (Throwable t) {
                log.error("%s", "[Notifier] failed to notify observers: " + t, t);
            }
        }
    }
}
