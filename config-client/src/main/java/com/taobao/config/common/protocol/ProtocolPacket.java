package com.taobao.config.common.protocol;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * An element made of elements. Only the element list crosses the wire (see ProtocolPacketCodec),
 * so whatever a packet carries is kept as elements.
 */
public abstract class ProtocolPacket implements ProtocolElement, Iterable<ProtocolElement> {
    private static final long serialVersionUID = 1L;

    protected transient List<ProtocolElement> elements = new ArrayList<ProtocolElement>();

    public void addElement(ProtocolElement element) {
        elements.add(element);
    }

    public int countElements() {
        return elements.size();
    }

    public Iterator<ProtocolElement> iterator() {
        return elements.iterator();
    }

    public void setAttribute(String name, Serializable value) {
        addElement(new AttributeElement(name, value));
    }

    /**
     * @return the value of the last attribute element of that name, or null
     */
    public Object getAttribute(String name) {
        Object value = null;
        for (ProtocolElement element : elements) {
            if (element instanceof AttributeElement && name.equals(((AttributeElement) element).getName())) {
                value = ((AttributeElement) element).getValue();
            }
        }
        return value;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + elements;
    }
}
