package com.taobao.config.client.utils;

import com.taobao.config.client.bean.InstanceMetaData;
import com.taobao.config.common.protocol.AttributeElement;
import com.taobao.config.common.protocol.ProtocolPackage;

import java.util.TreeMap;

public class AttributeUtils {
    /**
     * The attribute that carries an instance's metadata, a map of strings.
     */
    public static final String ATTRIBUTE_INSTANCE_META = "!InstanceMeta";

    /**
     * Adds the instance's metadata, if any, to the package ahead of the client's next element. A
     * TreeMap, as Hessian sends a HashMap without its type, and it would not read back into the
     * attribute's Serializable value.
     */
    public static void setInstanceMetaInPackage(ProtocolPackage pkg, InstanceMetaData instanceMetaData) {
        if (instanceMetaData != null) {
            pkg.addElement(new AttributeElement(ATTRIBUTE_INSTANCE_META, new TreeMap<String, String>(
                instanceMetaData.getMetaData())));
        }
    }
}
