/*
 * Starts the config-server and address-server stand-ins on loopback, until killed. Settings are
 * system properties:
 *   standin.config.port      config server port (9600)
 *   standin.address.port     address server port (8080)
 *   standin.serverlist       the default server list, ';'-separated (127.0.0.1:<config port>)
 *   standin.serverlist.NAME  the server list of center NAME
 *   standin.env.IP           the env of client ip IP
 */
package standin.configserver;

import java.util.Arrays;
import java.util.Map;

public class Main {
    public static void main(String[] args) throws Exception {
        ConfigServerStandIn configServer = new ConfigServerStandIn();
        configServer.start(Integer.getInteger("standin.config.port", 9600));
        AddressServerStandIn addressServer = new AddressServerStandIn();
        String defaultList = System.getProperty("standin.serverlist", "127.0.0.1:" + configServer.getPort());
        addressServer.serverLists.put("", Arrays.asList(defaultList.split(";")));
        for (Map.Entry<Object, Object> property : System.getProperties().entrySet()) {
            String name = property.getKey().toString();
            if (name.startsWith("standin.serverlist.")) {
                addressServer.serverLists.put(name.substring("standin.serverlist.".length()),
                    Arrays.asList(property.getValue().toString().split(";")));
            } else if (name.startsWith("standin.env.")) {
                addressServer.envs.put(name.substring("standin.env.".length()), property.getValue().toString());
            }
        }
        addressServer.start(Integer.getInteger("standin.address.port", 8080));
        System.out.println("config server stand-in on 127.0.0.1:" + configServer.getPort()
                           + ", address server stand-in on 127.0.0.1:" + addressServer.getPort()
                           + ", server lists " + addressServer.serverLists + ", envs " + addressServer.envs);
        Thread.currentThread().join();
    }
}
