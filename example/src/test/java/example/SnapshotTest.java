/*
 * Checks that a subscriber started in a new JVM first sees the data already cached for its dataId
 * and then the live push. This JVM subscribes and publishes, waits for its own copy, then runs
 * SnapshotChild in a child JVM and compares what it printed.
 */
package example;

import com.taobao.config.client.PublisherRegistrar;
import com.taobao.config.client.PublisherRegistration;
import com.taobao.config.client.SubscriberRegistration;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

public class SnapshotTest {
    @Test
    public void aSubscriberInANewJvmStartsFromTheCachedData() throws Exception {
        StandIns.Recorder recorder = StandIns.subscribe(new SubscriberRegistration("sub", "snapshot.data"));
        PublisherRegistrar.register(new PublisherRegistration<String>("pub", "snapshot.data")).publish("cached");
        // The child is started only after this JVM's subscriber has received "cached", so the data
        // has reached the client side before the child looks for local data.
        StandIns.await(recorder.received, Arrays.asList("cached"));

        String output = StandIns.runJava(SnapshotChild.class, "snapshot.data");
        assertEquals("local [cached]\npushed [cached]\n", output);
    }
}
