package com.taobao.config.client.processor;

import com.taobao.config.client.ConfigClientLogger;
import com.taobao.config.common.protocol.ProtocolElement;
import com.taobao.config.common.protocol.ProtocolPackage;
import com.taobao.middleware.logger.Logger;

/**
 * Handles one element of a received package. process is package-private, so implementations must
 * live in this package.
 */
public abstract class ProtocolElementProcessor {
    final static Logger log = ConfigClientLogger.getLogger(ProtocolElementProcessor.class);

    abstract void process(ProtocolElement element, ProtocolPackage pack);
}
