/*
 * Tests that data pushed to a subscriber is saved by the processors and handed, as local data, to
 * the next subscriber of the same data id. It covers plain lists and grouped data with metadata,
 * and checks that nothing is saved while cache persistence is switched off. Each test first
 * registers a subscriber to receive the push, then pushes through an ElementProcessorHub. Tests
 * that check the saved data then register a second subscriber and look at what it starts from.
 */
package com.taobao.config.client;

import com.taobao.config.client.bean.ObserverData;
import com.taobao.config.client.processor.ElementProcessorHub;
import com.taobao.config.common.Revision;
import com.taobao.config.common.protocol.ProtocolPackage;
import com.taobao.config.common.protocol.Swizzle;
import com.taobao.config.common.protocol.UserDataElement;
import com.taobao.config.common.protocol.UserDataGroupElement;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.taobao.config.client.ClientTestSupport.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * What the processors save is where a later subscriber of the same data looks for it.
 */
public class CachePersistTest {
    private final ElementProcessorHub hub = new ElementProcessorHub();

    private void push(UserDataElement element) {
        // A fresh package holds only its version element, so the pushed element reaches the hub
        // with no zip or access-key attribute beside it.
        hub.processMessage(element, new ProtocolPackage());
    }

    @Test
    public void aNewSubscriberStartsFromTheSavedData() throws Exception {
        ClientTestSupport.subscriber("cache-sub", "cache.plain");
        UserDataElement element = new UserDataElement("cache.plain", new Revision(3));
        element.addData(Arrays.asList("saved"));
        push(element);

        DefaultSubscriber later = ClientTestSupport.subscriber("cache-sub", "cache.plain");
        ClientTestSupport.Recorder recorder = new ClientTestSupport.Recorder();
        later.setDataObserver(recorder);
        assertEquals("local [saved]", next(recorder.received));
        // The saved data reaches the observer as local data but brings no server revision, so the
        // later subscriber stays uninitialized rather than at revision 3.
        assertEquals(Revision.UNINITIALIZED_REVISION, later.revision());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aNewSubscriberStartsFromTheSavedGroups() throws Exception {
        ClientTestSupport.subscriber("cache-sub", "cache.meta");
        UserDataGroupElement element = new UserDataGroupElement("cache.meta", new Revision(3));
        Map<String, List<Swizzle>> groups = new HashMap<String, List<Swizzle>>();
        groups.put("g", new ArrayList<Swizzle>(Arrays.asList(new Swizzle("grouped"))));
        element.setDataMap(groups);
        // Each datum's metadata maps a key to an index into its group's string pool: here "k"
        // points at index 0 of ["v"], which the assertion below reads back as "v".
        element.setBaseDataMap(Collections.singletonMap("g", Arrays.asList(Collections.singletonMap("k", 0))));
        element.setStrBufferPoolMap(Collections.singletonMap("g", Arrays.asList("v")));
        hub.processMessage(element, new ProtocolPackage());

        DefaultSubscriber later = ClientTestSupport.subscriber("cache-sub", "cache.meta");
        ClientTestSupport.MetaRecorder recorder = new ClientTestSupport.MetaRecorder();
        later.setDataObserver(recorder);
        Map<String, List<ObserverData>> initial = (Map<String, List<ObserverData>>) next(recorder.received);
        assertEquals("grouped", initial.get("g").get(0).getData());
        assertEquals("v", initial.get("g").get(0).getMetaData().get("k"));
        assertEquals(Arrays.<Object> asList("grouped"), later.peekData());
    }

    @Test
    public void nothingIsSavedWhileCachePersistIsOff() {
        DefaultSubscriber subscriber = ClientTestSupport.subscriber("cache-sub", "cache.off");
        ConfigClientSetting.setNotCachePersist(true);
        try {
            UserDataElement element = new UserDataElement("cache.off", new Revision(3));
            element.addData(Arrays.asList("not saved"));
            push(element);
        } finally {
            // This is reset in finally because the setting is static and would otherwise keep
            // saving switched off for later tests.
            ConfigClientSetting.setNotCachePersist(false);
        }
        assertNull(CachePersist.initialData("cache.off", "DEFAULT_GROUP", subscriber.getServerListManager().getEnv()));
    }
}
