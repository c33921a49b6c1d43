package com.taobao.config.client.utils;

import com.taobao.config.client.bean.InstanceMetaData;
import com.taobao.config.common.protocol.AttributeElement;
import com.taobao.config.common.protocol.ProtocolPackage;

import java.util.HashMap;

public class AttributeUtils {
    /**
     * The attribute that carries an instance's metadata, a map of strings.
     */
    public static final String ATTRIBUTE_INSTANCE_META = "!InstanceMeta";

    /**
     * Adds the instance's metadata, if any, to the package ahead of the client's next element.
     */
    public static void setInstanceMetaInPackage(ProtocolPackage pkg, InstanceMetaData instanceMetaData) {
        if (instanceMetaData != null) {
            pkg.addElement(new AttributeElement(ATTRIBUTE_INSTANCE_META, new HashMap<String, String>(
                instanceMetaData.getMetaData())));
        }
    }
}
