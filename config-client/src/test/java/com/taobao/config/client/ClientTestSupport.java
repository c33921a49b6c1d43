/*
 * Shared test helpers: they register publishers and subscribers against a fixed address, wait for
 * what observers receive, and record it in queues the tests read. The static block clears the
 * snapshot store once, when the class is first loaded, so only data the tests save themselves is
 * found.
 */
package com.taobao.config.client;

import com.taobao.config.client.bean.ObserverData;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertNotNull;

/**
 * Clients on a fixed server list that refuses connections, so the tests play the server. The
 * tests start with no snapshot.
 */
class ClientTestSupport {
    static final String NO_SERVER = "127.0.0.1:1";

    static {
        CachePersist.clear();
    }

    static <T extends Serializable> DefaultPublisher<T> publisher(String name, String dataId) {
        PublisherRegistration<T> reg = new PublisherRegistration<T>(name, dataId);
        // Setting the server as a local attribute keeps this registration on NO_SERVER.
        reg.setLocalAttribute(LocalAttribute.ATTRIBUTE_SERVER, NO_SERVER);
        return (DefaultPublisher<T>) PublisherRegistrar.register(reg);
    }

    static DefaultSubscriber subscriber(String name, String dataId) {
        SubscriberRegistration reg = new SubscriberRegistration(name, dataId);
        reg.setLocalAttribute(LocalAttribute.ATTRIBUTE_SERVER, NO_SERVER);
        return (DefaultSubscriber) SubscriberRegistrar.register(reg);
    }

    static Object next(BlockingQueue<Object> received) throws InterruptedException {
        // This waits at most five seconds; on a timeout poll returns null, and the assertion fails
        // the test instead of leaving it hanging.
        Object value = received.poll(5, TimeUnit.SECONDS);
        assertNotNull("nothing received", value);
        return value;
    }

    /** Records the lists a plain observer is handed, local ones included. */
    static class Recorder implements SubscriberDataObserver.NewDataObserver {
        final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();

        public void handleData(String dataId, List<Object> data) {
            received.offer(data);
        }

        public void onInitialLocalData(List<Object> data) {
            // Local data is recorded as a string with a "local " prefix, so a test can tell it
            // from a server push, which is recorded as the list itself.
            received.offer("local " + data);
        }
    }

    /** Records the grouped data a meta observer is handed. */
    static class MetaRecorder extends SubMetaDataObserver {
        final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();

        public void handleDataWithMeta(String dataId, Map<String, List<ObserverData>> metaDataMap) {
            received.offer(metaDataMap);
        }
    }
}
