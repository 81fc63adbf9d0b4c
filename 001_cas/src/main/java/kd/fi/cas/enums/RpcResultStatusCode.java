/*
 * Pairs success "0" and failure "1" with localized labels. RpcResult starts at SUCCESS, so a
 * caller must set ERROR to report a failure; getValue gives the code.
 */
package kd.fi.cas.enums;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * Status of a service call result.
 */
public enum RpcResultStatusCode {
    SUCCESS(new MultiLangEnumBridge("成功", "RpcResultStatusCode_0", "fi-cas-common"), "0"),
    ERROR(new MultiLangEnumBridge("失败", "RpcResultStatusCode_1", "fi-cas-common"), "1");
    private MultiLangEnumBridge name;
    private String value;
    RpcResultStatusCode(MultiLangEnumBridge name , String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getValue() {
        return value;
    }
}
