/*
 * Declares one no-argument callback, onUpdateCredential, to be notified when credentials are
 * updated.
 */
package com.taobao.config.client.identify;

public interface CredentialListener {

    public void onUpdateCredential();

}
