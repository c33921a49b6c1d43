/*
 * Hessian deserializer that rebuilds a ProtocolPacket subclass from the map ProtocolPacketEncoder
 * writes: one "elements" key followed by a list. It makes a bare instance, sets the declared
 * elements field of ProtocolPacket to a new empty list through reflection, then adds back each
 * decoded entry that is a ProtocolElement. One decoder serves one packet class, the one getType
 * returns.
 */
package com.taobao.config.common.protocol;

import com.caucho.hessian.io.AbstractDeserializer;
import com.caucho.hessian.io.AbstractHessianInput;
import com.caucho.hessian.io.JavaDeserializationBridge;
import com.taobao.middleware.logger.Logger;
import com.taobao.middleware.logger.LoggerFactory;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

class ProtocolPacketDecoder<T> extends AbstractDeserializer {

    /** Logger */
    static final Logger log = LoggerFactory.getLogger(ProtocolPacketDecoder.class);

    ProtocolPacketDecoder(Class<T> _klazz) {
        klazz = _klazz;

        try {
            // Fails with a wrapped RuntimeException if ProtocolPacket declares no field named
            // elements.
            transient_elements = ProtocolPacket.class.getDeclaredField("elements");
            transient_elements.setAccessible(true);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Class getType() {
        return klazz;
    }

    @Override
    public Object readMap(AbstractHessianInput hin) throws IOException {
        ProtocolPacket pp = null;
        try {
            pp = (ProtocolPacket) JavaDeserializationBridge.newInstance(klazz);
            // The packet is registered before its contents are read, so back-references inside the
            // elements resolve to this instance.
            hin.addRef(pp);
            // Gives the new instance an empty list for addElement to append to below.
            transient_elements.set(pp, new ArrayList(0));
        } catch (Exception e) {
            throw new IOException(e);
        }
        // Consumes the "elements" key; its text is not checked.
        hin.readString();
        List<?> elements = (ArrayList<?>) hin.readObject();
        hin.readMapEnd();
        for (Object obj : elements) {
            // Entries of any other type are logged and dropped rather than failing the read.
            if (obj instanceof ProtocolElement) {
                pp.addElement((ProtocolElement) obj);
            } else {
                log.error("error", "########## Unrecognized protocol element:" + obj);
            }
        }
        return pp;
    }

    private final Class<T> klazz;
    private final Field transient_elements;
}
