package example;

import com.taobao.config.client.SubscriberDataObserver;
import com.taobao.config.client.SubscriberRegistrar;
import com.taobao.config.client.SubscriberRegistration;
import standin.configserver.AddressServerStandIn;
import standin.configserver.ConfigServerStandIn;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.fail;

/**
 * The stand-in servers on free loopback ports, started once for the test JVM, and the client
 * pointed at them.
 */
class StandIns {
    static final ConfigServerStandIn  configServer  = new ConfigServerStandIn();
    static final AddressServerStandIn addressServer = new AddressServerStandIn();

    static {
        try {
            // Port 0 lets the system choose a free loopback port, and getPort reads the chosen one
            // afterwards, so these properties can only be set after both servers have started.
            configServer.start(0);
            addressServer.start(0);
        } catch (Exception e) {
            // A failure here makes class initialisation fail, so every test that touches StandIns
            // fails rather than running without servers.
            throw new RuntimeException(e);
        }
        addressServer.serverLists.put("", Arrays.asList(configServerAddress()));
        System.setProperty("address.server.domain", "127.0.0.1");
        System.setProperty("address.server.port", String.valueOf(addressServer.getPort()));
    }

    static String configServerAddress() {
        return "127.0.0.1:" + configServer.getPort();
    }

    /**
     * Waits for a list equal to the expected one, skipping the others.
     */
    static void await(BlockingQueue<Object> received, Object expected) throws InterruptedException {
        List<Object> seen = new ArrayList<Object>();
        // The deadline is 20 seconds. poll returns null once the time left runs out, so the last
        // entry in seen may be null.
        long end = System.currentTimeMillis() + 20000;
        for (long left; (left = end - System.currentTimeMillis()) > 0;) {
            Object next = received.poll(left, TimeUnit.MILLISECONDS);
            // Equality is List.equals, so Arrays.asList("cached") matches a recorded ArrayList
            // holding the one element "cached".
            if (expected.equals(next)) {
                return;
            }
            seen.add(next);
        }
        fail("expected " + expected + ", saw " + seen);
    }

    /** Records each list a plain observer is handed. */
    static class Recorder implements SubscriberDataObserver {
        final BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();

        public void handleData(String dataId, List<Object> data) {
            // Copies the list as it is at the time of the call, so a recorded value does not
            // follow later changes to the list the client passed in.
            received.offer(new ArrayList<Object>(data));
        }
    }

    static Recorder subscribe(SubscriberRegistration registration) {
        Recorder recorder = new Recorder();
        SubscriberRegistrar.register(registration).setDataObserver(recorder);
        return recorder;
    }

    /**
     * Runs a main class in a new JVM pointed at the stand-ins, and returns what it printed.
     */
    static String runJava(Class<?> main, String... args) throws Exception {
        // Under surefire the test class path is the surefire.test.class.path property; otherwise
        // the child gets this JVM's java.class.path.
        List<String> command = new ArrayList<String>(Arrays.asList("java", "-cp",
            System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))));
        for (String property : Arrays.asList("address.server.domain", "address.server.port", "logger.path",
            "configclient.snapshot.root")) {
            command.add("-D" + property + "=" + System.getProperty(property));
        }
        command.add(main.getName());
        command.addAll(Arrays.asList(args));
        // Standard error is merged into the output, so anything the child logs to the console also
        // lands in the returned string that callers compare.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        InputStream in = process.getInputStream();
        // The output is read to the end before waitFor, so a child that prints a lot is not left
        // blocked on a full pipe.
        for (int b; (b = in.read()) >= 0;) {
            output.write(b);
        }
        process.waitFor();
        return output.toString("UTF-8");
    }

    interface Condition {
        boolean holds();
    }

    static void await(String what, Condition condition) throws InterruptedException {
        // The condition is checked every 50 ms for up to 45 seconds. It is checked before the
        // deadline on each pass, so a condition that holds when the deadline is reached still
        // returns normally.
        for (long end = System.currentTimeMillis() + 45000; !condition.holds();) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting until " + what);
            }
            Thread.sleep(50);
        }
    }
}
