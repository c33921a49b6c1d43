/*
 * Declares read access to an access key and a secret key as strings.
 */
package com.taobao.config.client.identify;

public interface SpasCredential {

    public String getAccessKey();

    public String getSecretKey();
}
