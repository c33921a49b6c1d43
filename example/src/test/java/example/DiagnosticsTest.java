/*
 * Exercises the diagnostic services of ConfigClientPandolet and ConfigClientService against the
 * config and address servers kept in StandIns. Some tests publish and subscribe to get live
 * clients, then match fragments of the text each service returns. Others stop and restart the
 * config server, turn cache persistence off, seed snapshots before EnvironmentProbe.probe, or
 * change the address server's list for a center. The tests that stop the server, turn off
 * persistence or overwrite the saved server list put them back afterwards, because the servers and
 * the client's static state serve the whole run.
 */
package example;

import com.taobao.config.client.CachePersist;
import com.taobao.config.client.EnvironmentProbe;
import com.taobao.config.client.LocalAttribute;
import com.taobao.config.client.LocalConfigInfo;
import com.taobao.config.client.PublisherRegistrar;
import com.taobao.config.client.PublisherRegistration;
import com.taobao.config.client.SubscriberRegistration;
import com.taobao.config.client.exception.ConfigClientException;
import com.taobao.config.client.pandolet.ConfigClientPandolet;
import com.taobao.config.client.services.ConfigClientService;
import org.junit.Test;
import standin.configserver.ConfigServerStandIn;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The client's diagnostics, as the pandolet's host calls them, against the stand-ins.
 */
public class DiagnosticsTest {
    private final ConfigClientPandolet pandolet = new ConfigClientPandolet();

    /**
     * The failure message holds the full service output as well as the missing part, so a mismatch
     * shows what was returned.
     */
    private static void contains(String text, String part) {
        assertTrue(text + " lacks " + part, text.contains(part));
    }

    @Test
    public void servicesDescribeTheLiveClients() throws Exception {
        StandIns.Recorder recorder = StandIns.subscribe(new SubscriberRegistration("sub", "diag.data"));
        PublisherRegistrar.register(new PublisherRegistration<String>("pub", "diag.data")).publish("d");
        // Waiting until the subscriber has received d means both clients are registered before the
        // services are asked to list them.
        StandIns.await(recorder.received, Arrays.asList("d"));

        // The leading space and the closing quote pin the match to a whole host:port entry, so a
        // port that merely contains the digits does not match.
        contains(pandolet.clientConnections(), " 127.0.0.1:" + StandIns.configServer.getPort() + "\"");
        contains(pandolet.pubInfo(), "\"DataId:diag.data GroupName:DEFAULT_GROUP\"");
        contains(pandolet.subInfo(), "\"DataId:diag.data GroupName:DEFAULT_GROUP\"");
        assertEquals("[\n  \"d\"\n]", pandolet.subData("diag.data", "DEFAULT_GROUP"));
        contains(pandolet.subObserverData("diag.data", "DEFAULT_GROUP"), "\"data\": \"d\"");
        // A group or dataId with no subscriber is expected to give an empty string, not an error.
        assertEquals("", pandolet.subData("diag.data", "OTHER_GROUP"));
        assertEquals("", pandolet.subObserverData("diag.nobody", "DEFAULT_GROUP"));
        assertEquals("", pandolet.getWeightValue("diag.nobody", "DEFAULT_GROUP"));
        contains(pandolet.allEnvServerlist(), "\"http://127.0.0.1:" + StandIns.addressServer.getPort()
                                              + "/configserver/serverlist\": [\n    \"" + StandIns.configServerAddress());
        // logPath and clientCachePath are compared with the logger.path and
        // configclient.snapshot.root system properties, and the log directory must already hold
        // middleware.log.
        assertEquals(new File(System.getProperty("logger.path")), new File(pandolet.logPath()));
        assertTrue(new File(pandolet.logPath(), "middleware.log").isFile());
        assertEquals(System.getProperty("configclient.snapshot.root"), pandolet.clientCachePath());
        assertTrue(pandolet.setNotRollSnapshot(true));
    }

    @Test
    public void healthIsUpOnlyWhileTheServerAnswers() throws Exception {
        assertEquals("UP", pandolet.healthStatus());
        int port = StandIns.configServer.getPort();
        // With the config server stopped, health must read DOWN. The server is restarted on the
        // same port in finally, so later tests still find it at StandIns' address.
        StandIns.configServer.stop();
        try {
            assertEquals("DOWN", pandolet.healthStatus());
        } finally {
            StandIns.configServer.start(port);
        }
    }

    @Test
    public void noSnapshotIsWrittenWhileCachePersistIsOff() throws Exception {
        // Persistence stays off for the whole publish and push and is turned back on in finally.
        // The snapshot lookup runs after that, so it checks only what was written while
        // persistence was off.
        assertTrue(pandolet.setNoCachePersist(true));
        try {
            StandIns.Recorder recorder = StandIns.subscribe(new SubscriberRegistration("sub", "diag.nocache"));
            PublisherRegistrar.register(new PublisherRegistration<String>("pub", "diag.nocache")).publish("n");
            StandIns.await(recorder.received, Arrays.asList("n"));
        } finally {
            pandolet.setNoCachePersist(false);
        }
        assertEquals(null, CachePersist.initialDataWithMeta("diag.nocache", "DEFAULT_GROUP", "DEFAULT_ENV"));
    }

    @Test
    public void envByIpComesFromTheAddressServer() throws Exception {
        // The address server maps an IP to an env name. For an IP it does not know, getEnvByIp is
        // expected to throw ConfigClientException with the HTTP 404 status in its message.
        StandIns.addressServer.envs.put("10.0.0.8", "test-env");
        assertEquals("test-env", ConfigClientService.getEnvByIp("10.0.0.8"));
        try {
            ConfigClientService.getEnvByIp("10.0.0.9");
            fail("an unknown ip has an env");
        } catch (ConfigClientException e) {
            contains(e.getMessage(), "404");
        }
    }

    @Test
    public void theProbeClearsTheSnapshotOnlyWhenTheServerListChanged() throws Exception {
        String serverList = "com.taobao.config.serverlist";
        CachePersist.save(serverList, null, Arrays.asList(StandIns.configServerAddress()), "DEFAULT_ENV");
        CachePersist.save("diag.probe", null, Arrays.asList("kept"), "probe");
        EnvironmentProbe.probe();
        assertEquals(Arrays.asList("kept"), CachePersist.initialData("diag.probe", null, "probe"));

        CachePersist.save(serverList, null, Arrays.asList("127.0.0.1:1"), "DEFAULT_ENV");
        EnvironmentProbe.probe();
        assertEquals(null, CachePersist.initialData("diag.probe", null, "probe"));
        assertFalse(new File(LocalConfigInfo.SNAPSHOT_ROOT).exists());
        // Saves the live list again so later probes and tests see no change.
        CachePersist.save(serverList, null, Arrays.asList(StandIns.configServerAddress()), "DEFAULT_ENV");
    }

    @Test
    public void aChangedServerListMovesTheConnection() throws Exception {
        // Center move first lists the main config server, and ATTRIBUTE_CENTER binds the publisher
        // to that center.
        StandIns.addressServer.serverLists.put("move", Arrays.asList(StandIns.configServerAddress()));
        PublisherRegistration<String> reg = new PublisherRegistration<String>("pub", "diag.move");
        reg.setLocalAttribute(LocalAttribute.ATTRIBUTE_CENTER, "move");
        PublisherRegistrar.register(reg).publish("m");

        final ConfigServerStandIn other = new ConfigServerStandIn();
        other.start(0);
        try {
            // Pointing move at a second server, the test polls getClientConnections until the
            // client has opened a connection to that server's port.
            StandIns.addressServer.serverLists.put("move", Collections.singletonList("127.0.0.1:" + other.getPort()));
            StandIns.await("the connection moved", new StandIns.Condition() {
                public boolean holds() {
                    return ConfigClientService.getClientConnections().contains(" 127.0.0.1:" + other.getPort() + "\"");
                }
            });
        } finally {
            other.stop();
        }
    }
}
