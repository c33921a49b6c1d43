/*
 * Enumerates protocol packet and element kinds, each paired with a fixed integer code that toInt
 * returns. The codes are not in declaration order: ELEMENT_REDIRECT is 160 yet declared before
 * ELEMENT_PUBLISHER_REG at 120, and ELEMENT_USER_GROUP_DATA is 114. Code needing the wire number
 * must use toInt, not ordinal().
 */
package com.taobao.config.common.protocol;

public enum ProtocolElementUid {
    NULL(0),
    ELEMENT_GENERIC(1),
    PACKET_GENERIC(2),
    PACKAGE(3),
    // client side packet sub types
    PACKET_PUBLISHER_REG_REQUEST(10),
    PACKET_SUBSCRIBER_REG_REQUEST(11),

    // client side elements
    ELEMENT_VERSION(100),
    ELEMENT_VERSION_NEGOTIATION(101),
    ELEMENT_PUBLISHER_REG_RESULT(102),
    ELEMENT_SUBSCRIBER_REG_RESULT(103),
    ELEMENT_USER_DATA(104),
    ELEMENT_USER_DATA_RESULT(105),
    ELEMENT_PUBLISHER_DATA(106),
    ELEMENT_CONNECTION_HANDOFF(107),
    ELEMENT_USER_DATA_CHECK(108),
    ELEMENT_CLIENT_INFO(109),
    ELEMENT_REMOTE_PLAY(110),

    ELEMENT_REDIRECT(160),
    // server side elements
    ELEMENT_PUBLISHER_REG(120),
    ELEMENT_SUBSCRIBER_REG(121),
    ELEMENT_ATTRIBUTE(122),
    ELEMENT_REVISED_DATUM(140),
    ELEMENT_CLUSTER_SYNC(150),
    ELEMENT_RULES(170),
    ELEMENT_USER_GROUP_DATA(114);

    /**
     * The fixed code, independent of the constant's position in the enum.
     */
    private final int uid;

    ProtocolElementUid(int uid) {
        this.uid = uid;
    }

    public int toInt() {
        return uid;
    }
}
