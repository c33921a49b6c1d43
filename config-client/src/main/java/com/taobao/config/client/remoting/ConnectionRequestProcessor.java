package com.taobao.config.client.remoting;

import com.taobao.config.client.ConfigClientLogger;
import com.taobao.config.client.ConfigClientWorker;
import com.taobao.config.common.protocol.ProtocolPackage;
import com.taobao.remoting.Connection;
import com.taobao.remoting.RequestProcessor;

/**
 * Takes the packages the server pushes: they wait in the worker's mailbox, and the worker is woken
 * to handle them.
 */
public class ConnectionRequestProcessor implements RequestProcessor<ProtocolPackage> {
    private final ConfigClientWorker worker;

    public ConnectionRequestProcessor(ConfigClientWorker worker) {
        this.worker = worker;
    }

    public Object handleRequest(ProtocolPackage pkg, Connection connection) {
        if (!worker.getMailbox().offer(pkg)) {
            ConfigClientLogger.getLog().error("%s", "[Network] mailbox full, push dropped from " + connection);
        }
        worker.signal();
        return null;
    }
}
