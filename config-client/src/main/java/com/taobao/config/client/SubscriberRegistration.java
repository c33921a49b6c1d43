/*
 * Describes a subscriber by its name and dataId, builds its one-line description for logs, and
 * reads its ip groups attribute.
 */
package com.taobao.config.client;

import com.taobao.config.common.protocol.AttributeElement;

import java.io.Serializable;

/**
 * Subscriber registration info.
 */
public class SubscriberRegistration extends DataClientRegistration {
    /**
     * @param subscriberName See {@link #getClientId()}.
     * @param dataId See {@link #getDataId()}.
     */
    public SubscriberRegistration(String subscriberName, String dataId) {
        // Passes null as the third argument to the shared client registration.
        super(subscriberName, dataId, null);
    }

    public Serializable getSubIpGroups() {
        return getAttribute(AttributeElement.ATTRIBUTE_SUB_IPGROUPS);
    }

    public String toString() {
        // This text is what the registrar logs when the subscriber registers and unregisters.
        return "Subscriber \"" + getClientId() + "\" [Data ID: " + getDataId() + "][Group: " + getGroup()
               + "][Tenant: " + getTenant() + "]";
    }
}
