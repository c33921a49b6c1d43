/*
 * Hessian serializer factory for ProtocolPacket and all its subclasses, returning null for any
 * other class so other factories can handle it. Writing uses one shared encoder, while reading
 * uses a ProtocolPacketDecoder built per concrete class on first request and cached for later
 * lookups.
 */
package com.taobao.config.common.protocol;

import com.caucho.hessian.io.AbstractSerializerFactory;
import com.caucho.hessian.io.Deserializer;
import com.caucho.hessian.io.Serializer;

import java.util.HashMap;
import java.util.Map;

public class ProtocolPacketCodec extends AbstractSerializerFactory {

    @Override
    public Serializer getSerializer(Class cl) {
        if (ProtocolPacket.class.isAssignableFrom(cl)) {
            return encoder;
        }

        return null;
    }

    @Override
    public Deserializer getDeserializer(Class cl) {
        if (!ProtocolPacket.class.isAssignableFrom(cl)) {
            return null;
        }
        try {
            // Locking the factory guards the plain HashMap, so concurrent calls create and store
            // one decoder per class.
            synchronized (this) {
                ProtocolPacketDecoder m_decoder = decoders.get(cl);
                if (null == m_decoder) { //第一次获取时创建decoder并缓存
                    m_decoder = new ProtocolPacketDecoder(cl);
                    decoders.put(cl, m_decoder);
                }
                return m_decoder;
            }
        } catch (RuntimeException e) {
            // The decoder constructor throws RuntimeException when its reflection setup fails; the
            // trace is printed and the exception rethrown to the caller.
            e.printStackTrace();
            throw e;
        }

    }

    private ProtocolPacketEncoder encoder = new ProtocolPacketEncoder();
    private Map<Class<?>, ProtocolPacketDecoder> decoders = new HashMap<Class<?>, ProtocolPacketDecoder>();

}
