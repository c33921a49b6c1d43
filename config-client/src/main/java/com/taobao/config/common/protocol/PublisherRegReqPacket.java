/*
 * A publisher registration request. The constructor stores the data id, client id and datum id as
 * attribute elements, and the getters read them back by name from the element list.
 */
package com.taobao.config.common.protocol;

/**
 * Registers a publisher. Its ids travel as attribute elements, beside the registration's own
 * attributes.
 */
public class PublisherRegReqPacket extends ProtocolPacket {
    private static final long  serialVersionUID = 1L;
    public static final String DATA_ID          = "!DataId";
    public static final String CLIENT_ID        = "!ClientId";
    public static final String DATUM_ID         = "!DatumId";

    public PublisherRegReqPacket(String dataId, String clientId, String datumId) {
        setAttribute(DATA_ID, dataId);
        setAttribute(CLIENT_ID, clientId);
        setAttribute(DATUM_ID, datumId);
    }

    /**
     * getAttribute keeps the last element of a name, so a later setAttribute(DATA_ID, ...)
     * overrides the constructor's value here.
     */
    public String getDataId() {
        return (String) getAttribute(DATA_ID);
    }

    public String getClientId() {
        return (String) getAttribute(CLIENT_ID);
    }

    public ProtocolElementUid uid() {
        return ProtocolElementUid.PACKET_PUBLISHER_REG_REQUEST;
    }
}
