/*
 * Routes each protocol element the server sends to the processor registered for its exact class,
 * passing along the whole package. Both registration result classes share one processor; user
 * data, user data results and data groups each have their own.
 */
package com.taobao.config.client.processor;

import com.taobao.config.common.protocol.ProtocolElement;
import com.taobao.config.common.protocol.ProtocolPackage;
import com.taobao.config.common.protocol.PublisherRegResultElement;
import com.taobao.config.common.protocol.SubscriberRegResultElement;
import com.taobao.config.common.protocol.UserDataElement;
import com.taobao.config.common.protocol.UserDataGroupElement;
import com.taobao.config.common.protocol.UserDataResultElement;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands each element the server sends to the processor for its class. Other elements, such as
 * versions and attributes, are read by the processors from the package and need none.
 */
public class ElementProcessorHub {
    /**
     * Looked up by the element's runtime class, so a subclass of a registered class finds no
     * processor.
     */
    private final Map<Class<?>, ProtocolElementProcessor> processors = new HashMap<Class<?>, ProtocolElementProcessor>();

    public ElementProcessorHub() {
        // One instance serves both result classes because it tells them apart itself.
        RegResultElementProcessor regResultProcessor = new RegResultElementProcessor();
        processors.put(PublisherRegResultElement.class, regResultProcessor);
        processors.put(SubscriberRegResultElement.class, regResultProcessor);
        processors.put(UserDataResultElement.class, new UserDataResultElementProcessor());
        processors.put(UserDataElement.class, new UserDataElementProcessor());
        processors.put(UserDataGroupElement.class, new UserDataGroupElementProcessor());
    }

    public void processMessage(ProtocolElement element, ProtocolPackage pkg) {
        ProtocolElementProcessor processor = processors.get(element.getClass());
        // Elements with no processor are skipped without a log.
        if (processor != null) {
            processor.process(element, pkg);
        }
    }
}
