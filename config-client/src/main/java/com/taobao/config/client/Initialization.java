package com.taobao.config.client;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The client's one-time start, run by the registrars when first used: checks the local snapshot
 * against the environment, and starts the service status dump.
 */
class Initialization {
    private static final AtomicBoolean done = new AtomicBoolean(false);

    Initialization() {
        if (done.compareAndSet(false, true)) {
            EnvironmentProbe.probe();
            DumpServiceStatus.getInstance().start();
        }
    }
}
