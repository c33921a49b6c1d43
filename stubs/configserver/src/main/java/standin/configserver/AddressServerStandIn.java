/*
 * Stand-in for the address server, which cannot be had here: a small HTTP server on loopback
 * (JDK com.sun.net.httpserver) that answers from its tables:
 *   /configserver/serverlist            the config servers, a line each
 *   /configserver/serverlist-<center>   those of a center (404 for a center it does not know)
 *   /env?clientIP=<ip>                  the env of that ip (404 for an ip it does not know)
 */
package standin.configserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AddressServerStandIn implements HttpHandler {
    private static final String SERVERLIST = "/configserver/serverlist";

    /** The default list under "", each center's under its name; both may change while running. */
    public final Map<String, List<String>> serverLists = new ConcurrentHashMap<String, List<String>>();
    public final Map<String, String> envs = new ConcurrentHashMap<String, String>();
    private HttpServer server;

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String answer = null;
        if (path.equals(SERVERLIST) || path.startsWith(SERVERLIST + "-")) {
            List<String> list = serverLists.get(path.equals(SERVERLIST) ? "" : path.substring(SERVERLIST.length() + 1));
            if (list != null) {
                StringBuilder sb = new StringBuilder();
                for (String server : list) {
                    sb.append(server).append('\n');
                }
                answer = sb.toString();
            }
        } else if (path.equals("/env") && query != null && query.startsWith("clientIP=")) {
            answer = envs.get(query.substring("clientIP=".length()));
        }
        byte[] body = (answer == null ? "not found\n" : answer).getBytes("UTF-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
