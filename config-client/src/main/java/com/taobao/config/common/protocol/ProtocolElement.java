package com.taobao.config.common.protocol;

import java.io.Serializable;

/**
 * One element of a package exchanged with the config server.
 */
public interface ProtocolElement extends Serializable {
    ProtocolElementUid uid();
}
