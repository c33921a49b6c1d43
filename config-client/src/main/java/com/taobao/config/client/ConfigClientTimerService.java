package com.taobao.config.client;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * The timer shared by the client's periodic tasks. Its threads are daemons, so it never keeps
 * the JVM alive.
 */
class ConfigClientTimerService {
    static final ScheduledExecutorService timer = Executors.newScheduledThreadPool(1, new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "ConfigClient-Timer");
            t.setDaemon(true);
            return t;
        }
    });
}
