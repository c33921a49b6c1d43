/*
 * Tests how ElementProcessorHub applies server messages to registered clients. Publish results
 * acknowledge or refuse publishers, registration results mark clients registered, and pushes reach
 * observers, snapshots and exception listeners. Each test builds elements and hands them over
 * through receive, as the worker would. It then checks client state, observer queues and event
 * queues. Attributes such as the zip flag and the access key are placed ahead of the data element
 * in the same package, and the hub is given that package with every element.
 */
package com.taobao.config.client;

import com.taobao.config.client.bean.ObserverData;
import com.taobao.config.client.exception.ExcEvent;
import com.taobao.config.client.exception.ExcListener;
import com.taobao.config.client.exception.ExcType;
import com.taobao.config.client.processor.ElementProcessorHub;
import com.taobao.config.common.ErrorType;
import com.taobao.config.common.Revision;
import com.taobao.config.common.protocol.AttributeElement;
import com.taobao.config.common.protocol.ProtocolElement;
import com.taobao.config.common.protocol.ProtocolException;
import com.taobao.config.common.protocol.ProtocolPackage;
import com.taobao.config.common.protocol.PublisherRegResultElement;
import com.taobao.config.common.protocol.SubscriberRegResultElement;
import com.taobao.config.common.protocol.Swizzle;
import com.taobao.config.common.protocol.UserDataElement;
import com.taobao.config.common.protocol.UserDataGroupElement;
import com.taobao.config.common.protocol.UserDataResultElement;
import com.taobao.config.common.protocol.utils.TransmitUtils;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static com.taobao.config.client.ClientTestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Server messages handed to the processors as the worker hands them.
 */
public class ElementProcessorHubTest {
    private final ElementProcessorHub hub = new ElementProcessorHub();

    /** Like the worker: each element of the package, with the package. */
    private void receive(ProtocolElement... elements) {
        ProtocolPackage pkg = new ProtocolPackage();
        for (ProtocolElement element : elements) {
            pkg.addElement(element);
        }
        // Every element, the version element and attributes included, goes to the hub together
        // with the whole package.
        for (ProtocolElement element : pkg) {
            hub.processMessage(element, pkg);
        }
    }

    private BlockingQueue<Object> events(DataClient client) {
        // Each call adds a listener, and the returned queue collects the ExcType of every event
        // fired on that client from then on.
        final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
        client.addExcListener(new ExcListener() {
            public void onEvent(ExcEvent event) {
                events.offer(event.getExcType());
            }
        });
        return events;
    }

    private UserDataResultElement result(DefaultPublisher<?> publisher, Revision revision, String error) {
        // A null error string makes the result accept the revision; any other string becomes the
        // ProtocolException message, which is how an ErrorType identify code arrives.
        return new UserDataResultElement(publisher.getDataId(), publisher.getClientId(), revision,
            error == null ? null : new ProtocolException(error));
    }

    @Test
    public void publishResultsAckOnlyRegisteredPublishersWithinTheirRevisions() {
        DefaultPublisher<String> publisher = ClientTestSupport.publisher("hub-pub", "hub.ack");
        publisher.publish("v1");
        Revision published = publisher.revision();

        // A result that comes before the registration result is not taken as an acknowledgement.
        receive(result(publisher, published, null));
        assertFalse("acked before registration", publisher.isDone());

        receive(new PublisherRegResultElement(publisher.getClientId()));
        assertTrue(publisher.isRegistered());
        // A result one revision ahead of what was published does not complete the publish, while
        // the exact revision below does.
        receive(result(publisher, published.getUpdatedRevision(), null));
        assertFalse("acked a revision not yet published", publisher.isDone());

        receive(result(publisher, published, null));
        assertTrue(publisher.isDone());
    }

    @Test
    public void refusedPublishesFireTheirEvents() throws Exception {
        DefaultPublisher<String> spas = ClientTestSupport.publisher("hub-pub", "hub.spas");
        BlockingQueue<Object> spasEvents = events(spas);
        spas.publish("v");
        receive(new PublisherRegResultElement(spas.getClientId()),
            result(spas, spas.revision(), ErrorType.SPAS_VERIFY_FAILURE.getIdentifyCode()));
        assertEquals(ExcType.PUB_PERMISSION, next(spasEvents));
        assertNull("refused publisher still registered", PublisherRegistrar.find(spas.getClientId()));

        DefaultPublisher<String> other = ClientTestSupport.publisher("hub-pub", "hub.refused");
        BlockingQueue<Object> otherEvents = events(other);
        other.publish("v");
        // Any other error message, here "full", fires UKNOWN and returns the publisher to not
        // registered so it registers again. The SPAS case above removes the publisher from the
        // registrar instead.
        receive(new PublisherRegResultElement(other.getClientId()), result(other, other.revision(), "full"));
        assertTrue(otherEvents.contains(ExcType.UKNOWN));
        assertTrue("a refused publisher must register again", other.isNotRegistered());
    }

    @Test
    public void pushesReachObserversAndSnapshots() throws Exception {
        DefaultSubscriber subscriber = ClientTestSupport.subscriber("hub-sub", "hub.push");
        ClientTestSupport.Recorder recorder = new ClientTestSupport.Recorder();
        subscriber.setDataObserver(recorder);
        receive(new SubscriberRegResultElement(subscriber.getClientId()));
        assertTrue(subscriber.isRegistered());

        UserDataElement push = new UserDataElement("hub.push", new Revision(5));
        push.addData(Arrays.asList("a", "b"));
        receive(push);
        // The push of revision 5 reaches the observer and is saved as the default group's
        // snapshot, where a later subscriber would start.
        assertEquals(Arrays.asList("a", "b"), next(recorder.received));
        assertEquals(Arrays.<Object> asList("a", "b"), CachePersist.initialData("hub.push", "DEFAULT_GROUP",
            subscriber.getServerListManager().getEnv()));

        UserDataElement zipped = new UserDataElement("hub.push", new Revision(6));
        // The datum is gzipped JSON of ["c","d"]; with the zip attribute ahead of it in the
        // package, the observer gets the unpacked list, not the bytes.
        zipped.addDatum(TransmitUtils.gzip(TransmitUtils.toJSON(Arrays.asList("c", "d")).getBytes("UTF-8")));
        receive(new AttributeElement(AttributeElement.ATTRIBUTE_ZIP, "true"), zipped);
        assertEquals(Arrays.asList("c", "d"), next(recorder.received));

        BlockingQueue<Object> events = events(subscriber);
        UserDataElement unauthorized = new UserDataElement("hub.push", new Revision(7));
        unauthorized.addDatum("e");
        // A push that carries an access-key attribute is refused for this subscriber:
        // SUB_PERMISSION fires, and the data stays at the previous push, ["c","d"].
        receive(new AttributeElement(AttributeElement.ATTRIBUTE_SPAS_ACCESSKEY, "key"), unauthorized);
        assertEquals(ExcType.SUB_PERMISSION, next(events));
        assertEquals(Arrays.asList("c", "d"), subscriber.peekData());

        // Bytes of a class outside the admitted ones, and bytes that are no object, are dropped.
        UserDataElement unread = new UserDataElement("hub.push", new Revision(8));
        // Revision 8 carries three data and the observer is handed only ["e"], so an unreadable
        // datum shrinks the list rather than failing the push.
        unread.addData(Arrays.asList(new Swizzle("e").object2bytes(), new Swizzle(new Unlisted()).object2bytes(),
            new Swizzle(new byte[] { 1, 2, 3 })));
        receive(unread);
        assertEquals(Arrays.asList("e"), next(recorder.received));

        UserDataElement zippedEmpty = new UserDataElement("hub.push", new Revision(9));
        // An empty zipped JSON array unpacks to nothing, yet the push still reaches the observer
        // as an empty list.
        zippedEmpty.addDatum(TransmitUtils.gzip(TransmitUtils.toJSON(new ArrayList<Object>()).getBytes("UTF-8")));
        receive(new AttributeElement(AttributeElement.ATTRIBUTE_ZIP, "true"), zippedEmpty);
        assertEquals(new ArrayList<Object>(), next(recorder.received));
    }

    static class Unlisted implements java.io.Serializable {
        private static final long serialVersionUID = 1L;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void groupedPushesCarryEachDatumsMetadata() throws Exception {
        DefaultSubscriber subscriber = ClientTestSupport.subscriber("hub-sub", "hub.group");
        ClientTestSupport.MetaRecorder recorder = new ClientTestSupport.MetaRecorder();
        subscriber.setDataObserver(recorder);

        UserDataGroupElement push = new UserDataGroupElement("hub.group", new Revision(2));
        Map<String, List<Swizzle>> groups = new HashMap<String, List<Swizzle>>();
        groups.put("g1", new ArrayList<Swizzle>(Arrays.asList(new Swizzle("x"), new Swizzle(new byte[] { 1 }),
            new Swizzle("y"))));
        push.setDataMap(groups);
        Map<String, List<Map<String, Integer>>> baseData = new HashMap<String, List<Map<String, Integer>>>();
        Map<String, Integer> hostX = new HashMap<String, Integer>();
        hostX.put("host", 0);
        Map<String, Integer> hostY = new HashMap<String, Integer>();
        hostY.put("host", 1);
        // The base data holds one entry per datum, and each maps "host" to an index in the g1 pool
        // below: x, the byte datum and y pick entries 0, 0 and 1.
        baseData.put("g1", new ArrayList<Map<String, Integer>>(Arrays.asList(hostX, hostX, hostY)));
        push.setBaseDataMap(baseData);
        Map<String, List<String>> pools = new HashMap<String, List<String>>();
        pools.put("g1", Arrays.asList("h1", "h2"));
        push.setStrBufferPoolMap(pools);
        receive(push);

        Map<String, List<ObserverData>> received = (Map<String, List<ObserverData>>) next(recorder.received);
        List<ObserverData> g1 = received.get("g1");
        assertEquals("x", g1.get(0).getData());
        assertEquals("h1", g1.get(0).getMetaData().get("host"));
        // Once the unreadable second datum and its entry are dropped, "y" moves to index 1 and
        // keeps its own entry, so its host reads pool entry 1, "h2".
        assertEquals("h2", g1.get(1).getMetaData().get("host"));
        assertEquals(g1.get(1).getData(), subscriber.peekDataWithMeta().get("g1").get(1).getData());

        // The unreadable datum is dropped with its metadata once, not again on a second read.
        assertEquals(Arrays.<Object> asList("x", "y"), push.getActualData().get("g1"));
        // Three base-data entries become two, matching the two data left in the group.
        assertEquals(2, push.getIpGroupBaseData("g1").size());
        // After the data map is replaced with an empty one, getActualData reflects the new map and
        // returns no groups.
        push.setDataMap(new HashMap<String, List<Swizzle>>());
        assertTrue(push.getActualData().isEmpty());
    }
}
