/*
 * Declares a single method that supplies a SpasCredential, the access and secret key pair.
 */
package com.taobao.config.client.identify;

public interface SpasCredentialLoader {

    public SpasCredential getCredential();
}
