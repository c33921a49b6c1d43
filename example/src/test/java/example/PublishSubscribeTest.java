/*
 * Covers publish and subscribe between clients in one JVM through the StandIns servers. The tests
 * cover fan-out to several subscribers, a second publisher joining and leaving, the pull-style
 * Subscription, and the observer kinds that receive group metadata and weights. They wait through
 * StandIns.await on queues filled by observers. They also wait on DefaultPublisher.isDone, so a
 * publish is acknowledged before checking that nothing more arrives.
 */
package example;

import com.taobao.config.client.DefaultPublisher;
import com.taobao.config.client.LocalAttribute;
import com.taobao.config.client.Publisher;
import com.taobao.config.client.PublisherRegistrar;
import com.taobao.config.client.PublisherRegistration;
import com.taobao.config.client.SubMetaDataObserver;
import com.taobao.config.client.SubWeightDataObserver;
import com.taobao.config.client.Subscriber;
import com.taobao.config.client.SubscriberRegistrar;
import com.taobao.config.client.SubscriberRegistration;
import com.taobao.config.client.Subscription;
import com.taobao.config.client.WeightDataObserver;
import com.taobao.config.client.bean.InstanceMetaData;
import com.taobao.config.client.bean.ObserverData;
import com.taobao.config.common.protocol.AttributeElement;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static example.StandIns.await;
import static example.StandIns.subscribe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Publishers and subscribers of this JVM through the stand-in servers.
 */
public class PublishSubscribeTest {
    static {
        StandIns.configServerAddress();
    }

    private static Publisher<String> publisher(String name, String dataId) {
        return PublisherRegistrar.register(new PublisherRegistration<String>(name, dataId));
    }

    /**
     * A publisher of the same data that the registrar does not take for the first: the same
     * server, named by a fixed list.
     */
    private static Publisher<String> anotherPublisher(String name, String dataId) {
        PublisherRegistration<String> reg = new PublisherRegistration<String>(name, dataId);
        reg.setLocalAttribute(LocalAttribute.ATTRIBUTE_SERVER, StandIns.configServerAddress());
        return PublisherRegistrar.register(reg);
    }

    private static void awaitDone(final Publisher<?> publisher) throws InterruptedException {
        await("acked", new StandIns.Condition() {
            public boolean holds() {
                // isDone is called through DefaultPublisher, so the helper works only for
                // publishers the registrar builds as that class.
                return ((DefaultPublisher<?>) publisher).isDone();
            }
        });
    }

    @Test
    public void publishedDataReachesEverySubscriber() throws Exception {
        StandIns.Recorder first = subscribe(new SubscriberRegistration("sub", "ps.publish"));
        StandIns.Recorder second = subscribe(new SubscriberRegistration("sub", "ps.publish"));
        Publisher<String> one = publisher("pub", "ps.publish");
        one.publish("a");
        await(first.received, Arrays.asList("a"));
        await(second.received, Arrays.asList("a"));
        // The first publish is acknowledged before b is published.
        awaitDone(one);

        one.publish("b");
        await(first.received, Arrays.asList("b"));
        // The second publisher's c joins b in every push, so each subscriber sees the latest data
        // of both publishers, [b, c].
        anotherPublisher("pub", "ps.publish").publish("c");
        await(first.received, Arrays.asList("b", "c"));
        await(second.received, Arrays.asList("b", "c"));
    }

    @Test
    public void unregisteredClientsLeaveTheirRegistrars() throws Exception {
        StandIns.Recorder recorder = subscribe(new SubscriberRegistration("sub", "ps.unregister"));
        publisher("pub", "ps.unregister").publish("stays");
        await(recorder.received, Arrays.asList("stays"));
        final Publisher<String> leaving = anotherPublisher("pub", "ps.unregister");
        leaving.publish("goes");
        await(recorder.received, Arrays.asList("stays", "goes"));

        // After unregistering, the next push drops goes. The registrar lookup is polled, not
        // checked once, until find returns null for the old client id.
        PublisherRegistrar.unregister(leaving);
        await(recorder.received, Arrays.asList("stays"));
        await("the publisher is gone", new StandIns.Condition() {
            public boolean holds() {
                return PublisherRegistrar.find(leaving.getClientId()) == null;
            }
        });

        final Subscriber subscriber = SubscriberRegistrar.register(new SubscriberRegistration("sub", "ps.unregister"));
        // The subscriber is unregistered at once, without waiting for any data, and its removal is
        // polled the same way.
        SubscriberRegistrar.unregister(subscriber);
        await("the subscriber is gone", new StandIns.Condition() {
            public boolean holds() {
                return SubscriberRegistrar.find(subscriber.getClientId()) == null;
            }
        });
    }

    @Test
    public void aSubscriptionHandsOutEachPush() throws Exception {
        Subscription subscription = SubscriberRegistrar.register(new SubscriberRegistration("sub", "ps.poll"))
            .getSubscription();
        // Before anything is published, the first waitNext returns an empty list, so each later
        // waitNext stands for one push.
        assertEquals(Collections.emptyList(), subscription.waitNext());
        Publisher<String> publisher = publisher("pub", "ps.poll");
        publisher.publish("first");
        assertEquals(Arrays.asList("first"), subscription.waitNext());
        // Once the publish is acknowledged, no further push is pending: hasNext is false and a 500
        // ms waitNext returns null.
        awaitDone(publisher);
        assertTrue(!subscription.hasNext());
        assertNull(subscription.waitNext(500));
        publisher.publish("second");
        // Waits up to 20 seconds, since this call must see a real push.
        assertEquals(Arrays.asList("second"), subscription.waitNext(20000));
    }

    @Test
    public void groupedObserversGetEachPublishersMetadata() throws Exception {
        final BlockingQueue<Object> grouped = new LinkedBlockingQueue<Object>();
        final BlockingQueue<Object> weighted = new LinkedBlockingQueue<Object>();
        StandIns.Recorder plain = new StandIns.Recorder();
        Subscriber subscriber = SubscriberRegistrar.register(new SubscriberRegistration("sub", "ps.meta"));
        // Four observers of different kinds are set on one subscriber, and the test expects each
        // of them to be called for the same publish.
        subscriber.setDataObserver(plain);
        subscriber.setDataObserver(new SubMetaDataObserver() {
            public void handleDataWithMeta(String dataId, Map<String, List<ObserverData>> groups) {
                List<ObserverData> group = groups.get("g1");
                // Records the data and metadata of the first entry in group g1, or an empty string
                // while g1 is absent. For this publish it records "m {host=h1}".
                grouped.offer(group == null ? "" : group.get(0).getData() + " " + group.get(0).getMetaData());
            }
        });
        subscriber.setDataObserver(new WeightDataObserver() {
            // Left empty: the test reads only what the three-argument form, which takes weights,
            // receives.
            public void handleData(String dataId, List<Object> data) {
            }

            public void handleData(String dataId, List<Object> data, Map<String, Double> weights) {
                // Copies the list, so the queued value keeps the contents it had at this call.
                weighted.offer(new ArrayList<Object>(data));
            }
        });
        subscriber.setDataObserver(new SubWeightDataObserver() {
            public void handleData(String dataId, List<Object> data) {
                weighted.offer("sub-weight " + data);
            }

            public void handleWeight(String dataId, Map<String, Double> weights) {
            }
        });

        PublisherRegistration<String> reg = new PublisherRegistration<String>("pub", "ps.meta");
        // g1 is the group the metadata observer looks up, and the host map is what it prints
        // beside the datum.
        reg.setAttribute(AttributeElement.ATTRIBUTE_IPGROUP, "g1");
        reg.setInstanceMetaData(new InstanceMetaData(null, Collections.singletonMap("host", "h1")));
        PublisherRegistrar.register(reg).publish("m");

        await(grouped, "m {host=h1}");
        await(plain.received, Arrays.asList("m"));
        await(weighted, Arrays.asList("m"));
        await(weighted, "sub-weight [m]");
    }
}
