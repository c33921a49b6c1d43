package com.taobao.config.client;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * What a client registers with: its name, the attributes sent to the server with its
 * registration, and local attributes that stay in this process, such as which servers to use.
 */
public class ConfigClientRegistration {
    private final String                    clientName;
    private final String                    clientId;
    private final Map<String, Serializable> attributes      = new HashMap<String, Serializable>();
    private final Map<String, Object>       localAttributes = new HashMap<String, Object>();

    /**
     * @param instanceId unique among the registrations of one client name, so the client id is
     *            unique per registration
     */
    public ConfigClientRegistration(String clientName, int instanceId) {
        if (clientName == null) {
            throw new IllegalArgumentException("clientName is null.");
        }
        this.clientName = clientName;
        this.clientId = clientName + "#" + instanceId;
    }

    public String getClientName() {
        return clientName;
    }

    public String getClientId() {
        return clientId;
    }

    public synchronized void setAttribute(String name, Serializable value) {
        attributes.put(name, value);
    }

    public synchronized Serializable getAttribute(String name) {
        return attributes.get(name);
    }

    public String getStringAttribute(String name) {
        Object value = getAttribute(name);
        return value == null ? null : value.toString();
    }

    /**
     * A copy: the entries are sent with the registration request.
     */
    public synchronized Set<Map.Entry<String, Serializable>> getAllAttributes() {
        return new HashMap<String, Serializable>(attributes).entrySet();
    }

    /**
     * E.g. {@link LocalAttribute#ATTRIBUTE_SERVER} with "host:port;host:port" for fixed servers, or
     * {@link LocalAttribute#ATTRIBUTE_CENTER} with the center whose server list to use.
     */
    public synchronized void setLocalAttribute(String name, Object value) {
        localAttributes.put(name, value);
    }

    public synchronized Object getLocalAttribute(String name) {
        return localAttributes.get(name);
    }
}
