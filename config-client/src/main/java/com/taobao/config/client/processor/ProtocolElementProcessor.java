/*
 * Abstract base for handlers that act on one ProtocolElement in the context of the ProtocolPackage
 * it came in, sharing one class logger.
 */
package com.taobao.config.client.processor;

import com.taobao.config.client.ConfigClientLogger;
import com.taobao.config.common.protocol.ProtocolElement;
import com.taobao.config.common.protocol.ProtocolPackage;
import com.taobao.middleware.logger.Logger;

abstract public class ProtocolElementProcessor {
    static final Logger log = ConfigClientLogger.getLogger(ProtocolElementProcessor.class);

    /**
     * Package-private, so only subclasses in this package can implement it.
     */
    abstract void process(ProtocolElement element, ProtocolPackage packet);

}
