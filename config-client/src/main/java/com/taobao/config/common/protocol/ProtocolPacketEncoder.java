/*
 * Hessian serializer that writes a ProtocolPacket as a map typed by its class name, with one
 * "elements" entry holding its elements copied in iteration order into a list;
 * ProtocolPacketDecoder reads this layout back.
 */
package com.taobao.config.common.protocol;

import com.caucho.hessian.io.AbstractHessianOutput;
import com.caucho.hessian.io.AbstractSerializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class ProtocolPacketEncoder extends AbstractSerializer {

    @Override
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void writeObject(Object obj, AbstractHessianOutput hout) throws IOException {
        // A packet already written in this stream is emitted as a back-reference only.
        if (hout.addRef(obj)) {
            return;
        }

        ProtocolPacket pp = (ProtocolPacket) obj;
        List<ProtocolElement> elements = new ArrayList<ProtocolElement>();
        for (ProtocolElement se : pp) {
            elements.add(se);
        }

        hout.writeMapBegin(pp.getClass().getName());
        hout.writeString("elements");
        hout.writeObject(elements);
        hout.writeMapEnd();
    }
}
