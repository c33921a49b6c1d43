/*
 * Drives two failure paths of the client against a RemotingServer that has no request processors.
 * The first test registers a publisher fixed to that server, listens for exception events,
 * publishes, and expects an UKNOWN event type. The second asks a ServerListManager whose only
 * listed server is NO_SERVER to redirect to the live server, then checks the remote port of the
 * client it gets back. Each server is stopped in a finally block, so a failed assertion does not
 * leave its port bound.
 */
package com.taobao.config.client;

import com.taobao.config.client.exception.ExcEvent;
import com.taobao.config.client.exception.ExcListener;
import com.taobao.config.client.exception.ExcType;
import com.taobao.config.common.ConfigServerURL;
import com.taobao.remoting.Client;
import com.taobao.remoting.IOEventListener;
import com.taobao.remoting.RemotingServer;
import com.taobao.remoting.RequestProcessor;
import org.junit.Test;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static org.junit.Assert.assertEquals;

public class RequestFailureTest {
    /** A server that fails every request: the worker's request fails, and the listeners hear of it. */
    @Test
    public void aFailedRequestFiresAnEvent() throws Exception {
        RemotingServer server = new RemotingServer(Collections.<Class<?>, RequestProcessor<?>> emptyMap(),
            Collections.<IOEventListener> emptyList(), 3000);
        // start(0) binds a free port, and getPort reads that port back for the address given to
        // the client.
        server.start(0);
        try {
            PublisherRegistration<String> reg = new PublisherRegistration<String>("failing", "request.failure");
            reg.setLocalAttribute(LocalAttribute.ATTRIBUTE_SERVER, "127.0.0.1:" + server.getPort());
            Publisher<String> publisher = PublisherRegistrar.register(reg);
            // The listener only enqueues the event type, so the assertion runs on the test thread
            // through ClientTestSupport.next.
            final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
            publisher.addExcListener(new ExcListener() {
                public void onEvent(ExcEvent event) {
                    events.offer(event.getExcType());
                }
            });
            publisher.publish("v");
            assertEquals(ExcType.UKNOWN, ClientTestSupport.next(events));
        } finally {
            server.stop();
        }
    }

    /** A redirect hands back a client of the given server, not of the manager's list. */
    @Test
    public void redirectConnectsToTheGivenServer() throws Exception {
        RemotingServer server = new RemotingServer(Collections.<Class<?>, RequestProcessor<?>> emptyMap(),
            Collections.<IOEventListener> emptyList(), 3000);
        server.start(0);
        try {
            // The manager's list holds only NO_SERVER, so a client connected to server.getPort()
            // can only come from the URL passed to redirectServer.
            ServerListManager mgr = new ServerListManager(Collections.singletonList(ClientTestSupport.NO_SERVER), null);
            Client client = mgr.connectionProxy.redirectServer(new ConfigServerURL("127.0.0.1", server.getPort()));
            assertEquals(server.getPort(), client.getConnection().getRemotePort());
            client.destroy();
        } finally {
            server.stop();
        }
    }
}
