/*
 * A subscriber registration request built like the publisher's: the same three attribute names,
 * taken from PublisherRegReqPacket, carry the ids, and the getters read the last value of each.
 */
package com.taobao.config.common.protocol;

/**
 * Registers a subscriber. Its ids travel as attribute elements, beside the registration's own
 * attributes.
 */
public class SubscriberRegReqPacket extends ProtocolPacket {
    private static final long serialVersionUID = 1L;

    public SubscriberRegReqPacket(String dataId, String clientId, String datumId) {
        setAttribute(PublisherRegReqPacket.DATA_ID, dataId);
        setAttribute(PublisherRegReqPacket.CLIENT_ID, clientId);
        setAttribute(PublisherRegReqPacket.DATUM_ID, datumId);
    }

    public String getDataId() {
        return (String) getAttribute(PublisherRegReqPacket.DATA_ID);
    }

    public String getClientId() {
        return (String) getAttribute(PublisherRegReqPacket.CLIENT_ID);
    }

    /**
     * Only the uid tells this packet apart from a publisher registration, because their attributes
     * match.
     */
    public ProtocolElementUid uid() {
        return ProtocolElementUid.PACKET_SUBSCRIBER_REG_REQUEST;
    }
}
