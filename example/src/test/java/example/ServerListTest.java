/*
 * Checks that a publisher gets acknowledged whichever way its server is chosen, and that clients
 * recover after their server goes down. The second test runs its own server on a free port and
 * binds a subscriber and a publisher to that address. It stops the server, publishes while it is
 * down, and starts a new server on the same port. The subscriber must then receive the data
 * published while down, and the publisher must be acknowledged.
 */
package example;

import com.taobao.config.client.DefaultPublisher;
import com.taobao.config.client.LocalAttribute;
import com.taobao.config.client.Publisher;
import com.taobao.config.client.PublisherRegistrar;
import com.taobao.config.client.PublisherRegistration;
import com.taobao.config.client.SubscriberRegistration;
import org.junit.Test;
import standin.configserver.ConfigServerStandIn;

import java.util.Arrays;

public class ServerListTest {
    private static Publisher<String> publish(String dataId, String attribute, String value) {
        PublisherRegistration<String> reg = new PublisherRegistration<String>("pub", dataId);
        // A null attribute leaves the registration without a local attribute, which is the
        // default-list case.
        if (attribute != null) {
            reg.setLocalAttribute(attribute, value);
        }
        Publisher<String> publisher = PublisherRegistrar.register(reg);
        publisher.publish("v");
        return publisher;
    }

    private static void awaitDone(final Publisher<?> publisher) throws InterruptedException {
        StandIns.await("acked " + publisher, new StandIns.Condition() {
            public boolean holds() {
                return ((DefaultPublisher<?>) publisher).isDone();
            }
        });
    }

    @Test
    public void fixedDefaultAndCenterListsConnect() throws Exception {
        // Center c1 lists the main config server, so all three paths reach the same server: a
        // fixed address, the default list and a center's list.
        StandIns.addressServer.serverLists.put("c1", Arrays.asList(StandIns.configServerAddress()));
        awaitDone(publish("lists.fixed", LocalAttribute.ATTRIBUTE_SERVER, StandIns.configServerAddress()));
        awaitDone(publish("lists.default", null, null));
        awaitDone(publish("lists.center", LocalAttribute.ATTRIBUTE_CENTER, "c1"));
    }

    @Test
    public void clientsRegisterAgainWhenTheServerIsBack() throws Exception {
        ConfigServerStandIn server = new ConfigServerStandIn();
        server.start(0);
        int port = server.getPort();
        String address = "127.0.0.1:" + port;
        SubscriberRegistration sub = new SubscriberRegistration("sub", "lists.restart");
        sub.setLocalAttribute(LocalAttribute.ATTRIBUTE_SERVER, address);
        StandIns.Recorder recorder = StandIns.subscribe(sub);
        Publisher<String> publisher = publish("lists.restart", LocalAttribute.ATTRIBUTE_SERVER, address);
        StandIns.await(recorder.received, Arrays.asList("v"));

        server.stop();
        publisher.publish("while down");
        // A new server instance on the old port knows none of the earlier registrations, so the
        // clients must register again to get the push and the ack.
        server = new ConfigServerStandIn();
        server.start(port);
        try {
            // The subscriber is expected to get only the latest data, "while down", and not the
            // earlier v again.
            StandIns.await(recorder.received, Arrays.asList("while down"));
            awaitDone(publisher);
        } finally {
            server.stop();
        }
    }
}
