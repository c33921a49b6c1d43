package com.taobao.config.common.protocol;

/**
 * The server registered the subscriber of this client id.
 */
public class SubscriberRegResultElement implements ProtocolElement {
    private static final long serialVersionUID = 1L;

    public String             clientId;

    public SubscriberRegResultElement(String clientId) {
        this.clientId = clientId;
    }

    public ProtocolElementUid uid() {
        return ProtocolElementUid.ELEMENT_SUBSCRIBER_REG_RESULT;
    }
}
