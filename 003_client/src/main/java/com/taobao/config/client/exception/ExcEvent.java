package com.taobao.config.client.exception;

import com.taobao.config.client.utils.StringUtils;

public class ExcEvent {
    private ExcType excType;
    public String   message;

    private String  dataId;
    private String  groupId;
    private String  tenant;

    public ExcEvent(String dataId, String groupId, String tenant, ExcType excType, String message) {
        this.excType = excType;
        this.message = message;

        this.dataId = dataId;
        this.groupId = groupId;
        this.tenant = tenant;
    }

    /**
     * Leaves dataId, groupId and tenant unset.
     */
    public ExcEvent(ExcType excType, String message) {
        this.excType = excType;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public ExcType getExcType() {
        return excType;
    }

    /**
     * Throws NullPointerException when excType is null. Joins the three ids and the role name with
     * '#': dataId "d", group "g" and tenant "t" give "d#g#t#" followed by the role name.
     */
    public String getKey() {
        return StringUtils.join(new Object[] { dataId, groupId, tenant, excType.getExcRole().name() }, '#');
    }
}
