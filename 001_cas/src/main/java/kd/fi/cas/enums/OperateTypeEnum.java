/*
 * Holds the single opening kind the code names, copying, with its localized label and the code
 * "copy" that getValue returns.
 */
package kd.fi.cas.enums;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * Kind of bill opening passed to the bill form.
 */
public enum OperateTypeEnum {
    COPY(new MultiLangEnumBridge("复制", "OperateTypeEnum_0", "fi-cas-common"), "copy");
    private MultiLangEnumBridge name;
    private String value;
    OperateTypeEnum(MultiLangEnumBridge name , String value) {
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
