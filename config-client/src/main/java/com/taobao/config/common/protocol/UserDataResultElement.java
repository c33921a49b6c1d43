package com.taobao.config.common.protocol;

import com.taobao.config.common.Revision;

/**
 * The server's answer to a PublisherDataElement: the revision it took, or the error that refused
 * it.
 */
public class UserDataResultElement implements ProtocolElement {
    private static final long serialVersionUID = 1L;

    public String             dataId;
    public String             clientId;
    public Revision           revision;
    /**
     * Null when the data was accepted.
     */
    public ProtocolException  error;

    public UserDataResultElement(String dataId, String clientId, Revision revision, ProtocolException error) {
        this.dataId = dataId;
        this.clientId = clientId;
        this.revision = revision;
        this.error = error;
    }

    public ProtocolElementUid uid() {
        return ProtocolElementUid.ELEMENT_USER_DATA_RESULT;
    }

    @Override
    public String toString() {
        return "UserDataResult(" + dataId + ", " + clientId + ", rev." + revision + ", error=" + error + ")";
    }
}
