/*
 * Holds the data pushed for one dataId at one Revision, wrapping each datum in a Swizzle as it is
 * added and unwrapping it on demand. Callers fill the element through addDatum or addData. They
 * read it back with getShelteredData for the wrapped form or getActualData for the extracted
 * values. Both return fresh lists, so reading never changes the stored data.
 */
package com.taobao.config.common.protocol;

import com.taobao.middleware.logger.Logger;
import com.taobao.middleware.logger.LoggerFactory;
import com.taobao.config.common.Revision;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class UserDataElement implements ProtocolElement {
    private static final long  serialVersionUID = 1L;
    
    public String              dataId;
    public Revision            revision;
    public String[]            clientIds;
    private List<Swizzle>      data             = new LinkedList<Swizzle>();
    private Map<String, List<Swizzle>> subIpGroupDataMap = new HashMap<String, List<Swizzle>>();
    private Map<String, List<Swizzle>> subIpGroupSMap = new HashMap<String, List<Swizzle>>();
    
    public boolean             needAck          = true;

    public UserDataElement(String dataId, Revision revision) {
        super();
        if (dataId == null)
            throw new IllegalArgumentException("dataId can't be null");
        this.dataId = dataId;
        // A null revision becomes Revision.UNINITIALIZED_REVISION, so a freshly built element
        // never has a null revision.
        this.revision = (revision == null) ? Revision.UNINITIALIZED_REVISION : revision;
    }

    public Revision getRevision() {
        return revision;
    }

    /**
     * A Swizzle is stored as is and any other value is wrapped in a new Swizzle, so the private
     * list only ever holds Swizzle objects.
     */
    public boolean addDatum(Object datum) {
        if (datum instanceof Swizzle) {
            return data.add((Swizzle) datum);
        } else {
            return data.add(new Swizzle(datum));
        }
    }

    public void addData(List<?> data) {
        for (Object datum : data) {
            addDatum(datum);
        }
    }

    public String getDataId() {
        return dataId;
    }

    public int size() {
        return data.size();
    }

    public List<Object> getShelteredData() {
        return new ArrayList<Object>(this.data);
    }

    public List<Object> getActualData() {
        List<Object> data = getShelteredData();
        extractShelteredData(data);
        return data;
    }

    /**
     * Works in place. Each Swizzle is replaced by what it extracts to, and a slot whose extraction
     * gives null or throws is removed. After a removal, i steps back so the element that slides
     * into slot i is checked next: for [a, b] where a is dropped, i goes 0, then -1, then 0, and b
     * is read there. Non-Swizzle entries stay untouched.
     */
    public static void extractShelteredData(List<Object> data) {
        for (int i = 0; i < data.size(); i++) {
            Object datum = data.get(i);
            if (datum instanceof Swizzle) {
                try {
                    datum = ((Swizzle) datum).extract();
                    if (datum == null) {
                        log.info("[Data] Null datum is removed.");
                    }
                } catch (Exception e) {
                    log.warn("[Data] Failed to deserialize the datum due to " + e);
                    datum = null;
                }
                if (datum != null) {
                    data.set(i, datum);
                } else {
                    data.remove(i);
                    i--;
                }
            }
        }
    }

    public boolean needAck() {
        return needAck;
    }

    public void setNeedAck(boolean needAck) {
        this.needAck = needAck;
    }

    @Override
    public ProtocolElementUid uid() {
        return ProtocolElementUid.ELEMENT_USER_DATA;
    }

    static final Logger        log = LoggerFactory.getLogger(UserDataElement.class);
}
