package com.taobao.config.common.protocol;

/**
 * The server registered the publisher of this client id.
 */
public class PublisherRegResultElement implements ProtocolElement {
    private static final long serialVersionUID = 1L;

    public String             clientId;

    public PublisherRegResultElement(String clientId) {
        this.clientId = clientId;
    }

    public ProtocolElementUid uid() {
        return ProtocolElementUid.ELEMENT_PUBLISHER_REG_RESULT;
    }
}
