package com.taobao.config.common;

/**
 * Errors the server reports in a result element; the error's message is the identify code.
 */
public enum ErrorType {
    SPAS_VERIFY_FAILURE("spas-verify-failure");

    private final String identifyCode;

    ErrorType(String identifyCode) {
        this.identifyCode = identifyCode;
    }

    public String getIdentifyCode() {
        return identifyCode;
    }
}
