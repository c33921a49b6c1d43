/*
 * Hessian serializer factory mapping exactly the Swizzle class to one shared SwizzleEncoder and
 * SwizzleDecoder, returning null otherwise. Its static block opens Swizzle's bytes, object and
 * serialization fields through reflection; the encoder and decoder read and write those fields
 * directly. A missing field fails class initialization with a RuntimeException.
 */
package com.taobao.config.common.protocol;

import com.caucho.hessian.io.AbstractSerializerFactory;
import com.caucho.hessian.io.Deserializer;
import com.caucho.hessian.io.Serializer;

import java.lang.reflect.Field;

public class SwizzleCodec extends AbstractSerializerFactory {
    static Field f_bytes;
    static Field f_object;
    static Field f_serialization;
    static {
        try {
            f_bytes = Swizzle.class.getDeclaredField("bytes");
            f_bytes.setAccessible(true);
            f_object = Swizzle.class.getDeclaredField("object");
            f_object.setAccessible(true);
            f_serialization = Swizzle.class.getDeclaredField("serialization");
            f_serialization.setAccessible(true);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    @Override
    public Serializer getSerializer(Class cl) {
        // Exact class match, so subclasses of Swizzle are not served by this factory.
        if (cl == Swizzle.class) {
            return encoder;
        }

        return null;
    }

    @Override
    public Deserializer getDeserializer(Class cl) {
        if (cl == Swizzle.class) {
            return decoder;
        }
        return null;
    }

    private SwizzleEncoder encoder = new SwizzleEncoder();
    private SwizzleDecoder decoder = new SwizzleDecoder();

}
