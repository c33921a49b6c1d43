package com.taobao.config.client.exception;

public enum ExcRole {

    PUB, // 发布
    SUB,// 订阅
    /**
     * COMMON marks events tied to neither publishing nor subscribing, such as NETWORK.
     */
    COMMON;
}
