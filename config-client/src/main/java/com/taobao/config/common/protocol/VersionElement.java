package com.taobao.config.common.protocol;

/**
 * Opens every package with the protocol version of the sender.
 */
public class VersionElement implements ProtocolElement {
    private static final long serialVersionUID = 1L;
    public static final int   PROTOCOL_VERSION = 1;

    public int                version          = PROTOCOL_VERSION;

    public ProtocolElementUid uid() {
        return ProtocolElementUid.ELEMENT_VERSION;
    }

    @Override
    public String toString() {
        return "Version(" + version + ")";
    }
}
