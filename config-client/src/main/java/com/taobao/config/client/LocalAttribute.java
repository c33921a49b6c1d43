package com.taobao.config.client;

/**
 *  对服务本地属性的定义。
 */
public class LocalAttribute {
    /**
     * 本地服务IP
     */
    public final static String ATTRIBUTE_SERVER = "!Server";
    /**
     * 本地中心配置
     */
    public final static String ATTRIBUTE_CENTER = "!Center";
}
