package com.taobao.config.common.protocol;

import com.taobao.config.common.Revision;

import java.util.ArrayList;
import java.util.List;

/**
 * A publisher's data at one revision. No data means the publisher's data is withdrawn. Each datum
 * is wrapped in a Swizzle, so the server passes it on without reading it.
 */
public class PublisherDataElement implements ProtocolElement {
    private static final long serialVersionUID = 1L;

    public String             dataId;
    public String             clientId;
    public Revision           revision;
    public boolean            needAck;
    private List<Swizzle>     data             = new ArrayList<Swizzle>();

    public PublisherDataElement(String dataId, String clientId, Revision revision) {
        this.dataId = dataId;
        this.clientId = clientId;
        this.revision = revision;
    }

    public void addData(List<?> data) {
        for (Object datum : data) {
            this.data.add(datum instanceof Swizzle ? (Swizzle) datum : new Swizzle(datum));
        }
    }

    public List<Swizzle> getData() {
        return data;
    }

    public ProtocolElementUid uid() {
        return ProtocolElementUid.ELEMENT_PUBLISHER_DATA;
    }

    @Override
    public String toString() {
        return "PublisherData(" + dataId + ", " + clientId + ", rev." + revision + ", " + data.size() + " data)";
    }
}
