/*
 * Error categories, each pairing a Chinese description with its ExcRole: permission failures map
 * to PUB or SUB, network and unclassified errors to COMMON.
 */
package com.taobao.config.client.exception;

public enum ExcType {

    PUB_PERMISSION("发布数据，权限未通过", ExcRole.PUB), // 发布数据，权限未通过
    SUB_PERMISSION("订阅数据，权限未通过", ExcRole.SUB), // 订阅数据，权限未通过
    NETWORK("发布/订阅连接不上服务端", ExcRole.COMMON), // 发布/订阅连接不上服务端
    UKNOWN("未归类异常", ExcRole.COMMON);// 未归类异常

    private String  desc;
    private ExcRole excRole;

    ExcType(String desc, ExcRole excRole) {
        this.desc = desc;
        this.excRole = excRole;
    }

    public String getDesc() {
        return desc;
    }

    public ExcRole getExcRole() {
        return excRole;
    }

}
