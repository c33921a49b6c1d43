package com.taobao.config.client.bean;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Metadata of this instance, sent with its publishers' data: subscribers receive it beside each
 * datum. Clients with a connect key get connections of their own, apart from clients without.
 */
public class InstanceMetaData implements Serializable {
    private static final long         serialVersionUID = 1L;

    private final String              connectKey;
    private final Map<String, String> metaData;

    public InstanceMetaData(String connectKey, Map<String, String> metaData) {
        this.connectKey = connectKey;
        this.metaData = new HashMap<String, String>(metaData);
    }

    public String getConnectKey() {
        return connectKey;
    }

    public Map<String, String> getMetaData() {
        return metaData;
    }
}
