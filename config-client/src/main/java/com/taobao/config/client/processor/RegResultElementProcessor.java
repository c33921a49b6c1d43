/*
 * Marks a publisher or subscriber registered when its registration result arrives, finding it in
 * its registrar by the client id in the element. After this mark the client counts as registered
 * until its connection drops.
 */
package com.taobao.config.client.processor;

import com.taobao.config.client.DefaultPublisher;
import com.taobao.config.client.DefaultSubscriber;
import com.taobao.config.client.PublisherRegistrar;
import com.taobao.config.client.SubscriberRegistrar;
import com.taobao.config.common.protocol.ProtocolElement;
import com.taobao.config.common.protocol.ProtocolPackage;
import com.taobao.config.common.protocol.PublisherRegResultElement;
import com.taobao.config.common.protocol.SubscriberRegResultElement;

/**
 * Marks the client of a registration result registered.
 */
public class RegResultElementProcessor extends ProtocolElementProcessor {
    @Override
    void process(ProtocolElement element, ProtocolPackage pack) {
        // Every other element is taken to be a subscriber result; the hub routes only these two
        // classes here.
        if (element instanceof PublisherRegResultElement) {
            DefaultPublisher<?> publisher = PublisherRegistrar.find(((PublisherRegResultElement) element).clientId);
            // A result for a client no longer in its registrar is ignored.
            if (publisher != null) {
                publisher.setRegistered();
                log.info("[Registered] " + publisher);
            }
        } else {
            DefaultSubscriber subscriber = SubscriberRegistrar.find(((SubscriberRegResultElement) element).clientId);
            if (subscriber != null) {
                subscriber.setRegistered();
                log.info("[Registered] " + subscriber);
            }
        }
    }
}
