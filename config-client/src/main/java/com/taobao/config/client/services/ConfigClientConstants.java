package com.taobao.config.client.services;

public class ConfigClientConstants {
    /**
     * The scope of a registration.
     */
    public enum SCOPE {
        global
    }
}
