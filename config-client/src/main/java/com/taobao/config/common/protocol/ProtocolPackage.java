package com.taobao.config.common.protocol;

/**
 * The unit exchanged with the config server. A new package holds one VersionElement, so a
 * package with more than one element has something to say.
 */
public class ProtocolPackage extends ProtocolPacket {
    private static final long serialVersionUID = 1L;

    public ProtocolPackage() {
        addElement(new VersionElement());
    }

    public ProtocolElementUid uid() {
        return ProtocolElementUid.PACKAGE;
    }
}
