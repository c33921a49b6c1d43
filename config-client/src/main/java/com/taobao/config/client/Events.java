/*
 * Event types for EventDispatcher: the server-list and run-mode events carry no payload, and the
 * add-subscriber event carries the subscriber that was added.
 */
package com.taobao.config.client;

public class Events {
    public static class ServerlistChangeEvent extends EventDispatcher.Event {
    };

    public static class RunModeChangeEvent extends EventDispatcher.Event {
    };

    public static class AddSubscriberEvent extends EventDispatcher.Event {
        public final DefaultSubscriber subscriber;

        public AddSubscriberEvent(DefaultSubscriber sub) {
            subscriber = sub;
        }
    };
}
