/*
 * Checks that registration rejects a publisher whose dataId, group or name breaks a
 * ConfigClientPerfCtrl bound, or that would go over the publisher count. It also checks that
 * publish rejects null, non-serializable and oversized data without using up a revision. The count
 * case lowers the static pubCountMax to the number of clients already registered and restores it
 * in a finally block, because that field is shared by every test in the JVM.
 */
package com.taobao.config.client;

import org.junit.Test;

import java.io.Serializable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The ConfigClientPerfCtrl bounds, as register and publish apply them.
 */
public class PublisherLimitsTest {
    /**
     * Builds a string of n 'x' characters by replacing the NUL chars of a fresh char array, so
     * repeat(3) gives "xxx".
     */
    private static String repeat(int n) {
        return new String(new char[n]).replace('\0', 'x');
    }

    /**
     * Sets the server attribute to ClientTestSupport.NO_SERVER before registering. The helper
     * passes only when register throws IllegalArgumentException; otherwise it fails and names the
     * registration.
     */
    private static void refused(PublisherRegistration<String> reg) {
        reg.setLocalAttribute(LocalAttribute.ATTRIBUTE_SERVER, ClientTestSupport.NO_SERVER);
        try {
            PublisherRegistrar.register(reg);
            fail("registered " + reg);
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void registerRefusesTooLongIdsAndTooManyPublishers() {
        refused(new PublisherRegistration<String>("p", repeat(ConfigClientPerfCtrl.dataIdLengthMax + 1)));
        PublisherRegistration<String> longGroup = new PublisherRegistration<String>("p", "limits.group");
        longGroup.setGroup(repeat(ConfigClientPerfCtrl.groupLengthMax + 1));
        refused(longGroup);
        // A name of exactly publisherNameLengthMax characters is expected to be refused, unlike
        // the dataId and group cases, which use max + 1.
        refused(new PublisherRegistration<String>(repeat(ConfigClientPerfCtrl.publisherNameLengthMax), "limits.name"));

        int max = ConfigClientPerfCtrl.pubCountMax;
        // With the maximum equal to the count already in PublisherRegistrar.clients, one more
        // registration is over the limit: with 4 clients registered and pubCountMax at 4, a fifth
        // is refused.
        ConfigClientPerfCtrl.pubCountMax = PublisherRegistrar.clients.size();
        try {
            refused(new PublisherRegistration<String>("p", "limits.count"));
        } finally {
            ConfigClientPerfCtrl.pubCountMax = max;
        }
    }

    @Test
    public void publishRefusesNullUnserializableAndTooLongData() {
        DefaultPublisher<Serializable> publisher = ClientTestSupport.publisher("limits-pub", "limits.publish");
        Serializable[] refused = { null, new Serializable() {
            final Object notSerializable = new Object();
        }, repeat(ConfigClientPerfCtrl.dataContentLengthMax + 1) };
        for (Serializable datum : refused) {
            try {
                publisher.publish(datum);
                fail("published " + datum);
            } catch (RuntimeException expected) {
            }
        }
        // The test expects revision 1 after all three refusals, so no refused datum may move the
        // revision.
        assertEquals("a refused datum took a revision", 1L, publisher.revision().getRevision());
    }
}
