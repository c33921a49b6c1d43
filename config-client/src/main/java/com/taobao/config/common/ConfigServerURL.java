/*
 * Wraps a java.net.URL for a config server address, defaulting the scheme to remoting, and exposes
 * its query string as key/value properties. The query is parsed into a Properties object the first
 * time a property is read or set, with priority defaulting to "0". setProperty marks the query
 * dirty, and toString rewrites the URL's query through the shared RemotingURLHandler before
 * printing. Host and port come from the URL, though a configserver.port system property overrides
 * the port for every instance.
 */
package com.taobao.config.common;

import com.taobao.config.common.utils.StringUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.Properties;

public class ConfigServerURL {
    public static final String KEY_PRIORITY = "priority";

    /**
     * Fallback values used by every instance's Properties; they answer getProperty but are not
     * written back into the query.
     */
    static Properties defaults           = new Properties();
    static {
        defaults.setProperty(KEY_PRIORITY, "0");
    }
    private static final String DEFAULT_PROTOCOL = "remoting";

    /**
     * eg.10.1.1.1:9600?key1=value1
     * 
     * @param servAddress eg 10.1.1.1:9600?key1=value1
     * @throws MalformedURLException
     */
    public ConfigServerURL(String servAddress) throws MalformedURLException {
        if (!servAddress.contains("://")) {
            servAddress = DEFAULT_PROTOCOL + "://" + servAddress;
        }
        // Supplying the handler lets URL accept the remoting scheme, which has no built-in handler
        // and would otherwise raise MalformedURLException.
        url = new URL(null, servAddress, handler);
    }

    public ConfigServerURL(String host, int port) throws MalformedURLException {
        this(DEFAULT_PROTOCOL, host, port);
    }

    public ConfigServerURL(String protocol, String host, int port) throws MalformedURLException {
        url = new URL(protocol, host, port, "", handler);
    }

    /**
     * Sets a query parameter of this URL.
     * 
     * @param key parameter key
     * @param value parameter value
     */
    public void setProperty(String key, String value) {
        ensureQueryLoaded();
        // Properties rejects null values, so null is stored as an empty string.
        properties.setProperty(key, value == null ? "" : value);
        needQueryUpdate = true;
    }

    public String getProperty(String key) {
        ensureQueryLoaded();
        return properties.getProperty(key);
    }

    public String getHost() {
        return url.getHost();
    }
    
    public int getPort() {
    	int port = url.getPort();
    	// A nonblank configserver.port overrides the URL's port; a non-numeric value throws
    	// NumberFormatException.
    	String portStr = System.getProperty("configserver.port");
    	if (!StringUtils.isBlank(portStr)){
    		port = Integer.parseInt(portStr);
    	}
        // URL reports -1 when no port was given, so the handler's default port is used instead.
        return  port > 0 ? port : url.getDefaultPort();
    }

    public String getServerId() {
        return this.getHost() + ":" + this.getPort();
    }

    @Override
    public String toString() {
        // The URL's query is only rewritten after a setProperty call, and only when the URL is
        // printed.
        if (needQueryUpdate) {
            updateQuery();
        }
        return url.toString();
    }

    /**
     * Joins entries as key=value with '&', e.g. a=1 and b=2 give a=1&b=2 in hash order, without
     * escaping; entrySet ignores the defaults, so an unset priority is left out.
     */
    private void updateQuery() {
        StringBuilder query = new StringBuilder();

        boolean isFirst = true;
        for (Map.Entry<Object, Object> property : properties.entrySet()) {
            if (!isFirst) {
                query.append('&');
            } else {
                isFirst = false;
            }
            query.append(property.getKey() + "=" + property.getValue());
        }

        handler.setQuery(url, query.toString());
        needQueryUpdate = false;
    }

    /**
     * Parses the query once; after that properties is non-null and later calls return at once.
     */
    private void ensureQueryLoaded() {
        if (properties != null) {
            return;
        }

        properties = new Properties(defaults);

        String query = url.getQuery();
        if (query != null) {
            String[] pairs = query.split("&");
            for (String pair : pairs) {
                // Limit 2 keeps any further '=' in the value, so a=b=c maps a to b=c, and a pair
                // without '=' maps to an empty string.
                String[] tokens = pair.split("=", 2);
                // Empty keys, as from a&&b or =x, are skipped.
                if (tokens[0].length() == 0) {
                    continue;
                }
                properties.setProperty(tokens[0], tokens.length > 1 ? tokens[1] : "");
            }
        }
    }

    private final URL                          url;
    private transient Properties               properties;
    private transient boolean                  needQueryUpdate = false;
    /**
     * Static, so one handler instance serves every ConfigServerURL.
     */
    private static final RemotingURLHandler    handler;

    static {
        handler = new RemotingURLHandler();

    }

}
