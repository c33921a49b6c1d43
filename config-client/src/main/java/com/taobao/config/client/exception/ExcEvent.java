/*
 * Error event pairing an ExcType with a message and, via the longer constructor, the dataId, group
 * and tenant it concerns. getKey joins these with the type's role into one '#'-separated key.
 */
package com.taobao.config.client.exception;

import com.taobao.config.client.utils.StringUtils;

/**
 * 异常事件
 */
public class ExcEvent {

    private ExcType excType;

    public String   message;

    private String  dataId;

    private String  groupId;

    private String  tenant;

    /**
     * 初始化异常信息
     * 
     * @param excType
     * @param message
     */
    public ExcEvent(String dataId, String groupId, String tenant, ExcType excType, String message) {
        super();
        this.excType = excType;
        this.message = message;
        this.dataId = dataId;
        this.groupId = groupId;
        this.tenant = tenant;
    }

    /**
     * 初始化异常信息
     *
     * @param excType
     * @param message
     */
    public ExcEvent(ExcType excType, String message) {
        super();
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
     * With dataId "d", group "g", tenant "t" and SUB_PERMISSION the key is "d#g#t#SUB"; the
     * shorter constructor leaves the first three parts null.
     */
    public String getKey() {
        // dataId#groupId#tenant#role
        return StringUtils.join(new Object[] { dataId, groupId, tenant, this.excType.getExcRole().name() }, '#');
    }

}
