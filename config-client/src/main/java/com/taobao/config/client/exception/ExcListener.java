/*
 * Callback interface receiving one ExcEvent per call.
 */
package com.taobao.config.client.exception;

public interface ExcListener {
    void onEvent(ExcEvent event);
}
