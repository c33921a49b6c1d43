/*
 * Holds a data list together with its Revision and the same data grouped as observer data. Two
 * constructors derive one form from the other through ObserverDataUtils. The three-argument
 * constructor takes both forms as given.
 */
package com.taobao.config.client;

import com.taobao.config.client.bean.ObserverData;
import com.taobao.config.client.utils.ObserverDataUtils;
import com.taobao.config.common.Revision;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

class RevisedData implements Serializable {
    private final List<Object> data;

    private Map<String, List<ObserverData>> observerDataGroups;
    private final Revision revision;

    /**
     * The version is fixed at 1 because instances are Serializable; changing the fields without
     * care breaks reading older serialized forms.
     */
    private static final long serialVersionUID = 1;

    public RevisedData(final List<Object> data, final Revision revision) {
        this.data = data;
        // The grouping is derived from the list, so it is only as current as the list at
        // construction time.
        this.observerDataGroups = ObserverDataUtils.getObserverDataMapFromData(data);
        this.revision = revision;
    }

    public RevisedData(final List<Object> data, final Revision revision,
                       final Map<String, List<ObserverData>> observerDataGroups) {
        // No conversion happens here, so the caller is responsible for the list and the grouping
        // describing the same data.
        this.data = data;
        this.revision = revision;
        this.observerDataGroups = observerDataGroups;
    }

    public RevisedData(final Revision revision, final Map<String, List<ObserverData>> observerDataGroups) {
        this.observerDataGroups = observerDataGroups;
        // Here the grouping is the source, and the flat list is rebuilt from it.
        this.data = ObserverDataUtils.getDataFromObserverDataMap(observerDataGroups);
        this.revision = revision;
    }

    public List<Object> getData() {
        return data;
    }

    public Map<String, List<ObserverData>> getObserverDataGroups() {
        return observerDataGroups;
    }

    public Revision getRevision() {
        return revision;
    }

    public String toString() {
        // Null data or grouping prints as "null", but a null revision would throw here.
        return "RevisedData(" + revision.getRevision() + ", " + (null != data ? data.toString() : "null") + ", "
                + (null != observerDataGroups ? observerDataGroups.toString() : "null") + ")";
    }
}
