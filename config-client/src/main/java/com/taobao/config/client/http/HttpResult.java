package com.taobao.config.client.http;

/**
 * The status code and body of an HTTP answer.
 */
public class HttpResult {
    public final int    code;
    public final String content;

    public HttpResult(int code, String content) {
        this.code = code;
        this.content = content;
    }
}
