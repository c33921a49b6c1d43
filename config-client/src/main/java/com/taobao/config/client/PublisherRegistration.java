package com.taobao.config.client;

import java.io.Serializable;
import java.security.InvalidParameterException;

/**
 * Publisher registration info.
 * 
 */
public class PublisherRegistration<T extends Serializable> extends DataClientRegistration {
    /**
     * 
     * @param publisherName
     *            See {@link #getClientId()}.
     * @param dataId
     *            See {@link #getDataId()}.
     */
    public PublisherRegistration(String publisherName, String dataId) {
        // Leaves datumId null, so a publisher made this way cannot be marked persistent.
        this(publisherName, dataId, null);
    }

    /**
     * 
     * @param publisherName
     *            See {@link #getClientId()}.
     * @param dataId
     *            See {@link #getDataId()}.
     * @param datumId
     *            See {@link #getDatumId()}.
     */
    public PublisherRegistration(String publisherName, String dataId, String datumId) {
        super(publisherName, dataId, datumId);
    }

    public String getPublisherName() {
        return getClientName();
    }

    /**
     * Marks the Publisher as persistable. Note that the datum ID must be set for a
     * Publisher in order to support persistency.
     * 
     * @see #getPersistency()
     */
    public void setPersistency(boolean state) {
        // Only enabling needs a datum ID, and setPersistency(false) is always accepted. The error
        // is thrown here, at configuration time, instead of later.
        if (state && null == getDatumId())
            /*fast-fail*/throw new InvalidParameterException("Publisher without specified datum ID is not persistable.");
        setAttribute("!Persist", state);
    }

    public boolean getPersistency() {
        Boolean state = (Boolean) getAttribute("!Persist");
        // An unset attribute reads as not persistent.
        if (null == state)
            return false;
        return state;
    }

    public String toString() {
        StringBuilder buffer = new StringBuilder("Publisher \"" + getClientId() + "\" ");
        buffer.append("[Data ID: " + getDataId() + "]");
        String group = getGroup();
        // Group is omitted when null, but tenant is always printed, even as null.
        if (null != group)
            buffer.append("[Group: " + group + "]");
        if (getPersistency())
            buffer.append("[Persistent]");
        buffer.append("[Tenant: " + getTenant() + "]");
        return buffer.toString();
    }

}
