package com.taobao.config.client.exception;

/**
 * A failure of the client, with its error code at the head of the message.
 */
public class ConfigClientException extends Exception {
    private static final long serialVersionUID = 1L;

    public ConfigClientException(String code, String msg) {
        super(code + ": " + msg);
    }

    public ConfigClientException(String code, String msg, Throwable cause) {
        super(code + ": " + msg, cause);
    }
}
