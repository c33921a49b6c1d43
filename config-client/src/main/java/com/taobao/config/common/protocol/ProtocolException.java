package com.taobao.config.common.protocol;

import java.io.IOException;

/**
 * A malformed element, or an error the server reports for one.
 */
public class ProtocolException extends IOException {
    private static final long serialVersionUID = 1L;

    public ProtocolException(String message) {
        super(message);
    }
}
