package com.taobao.config.client;

/**
 * Holds the base type of the client's events (see {@link Events}).
 */
public class EventDispatcher {
    /**
     * An event; its class tells what happened.
     */
    public static abstract class Event {
    }
}
