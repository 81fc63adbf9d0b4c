/*
 * Holds the single priority the code names, deferred, with its localized label and stored code
 * "defer"; getValue returns the code to compare with a bill's priority.
 */
package kd.fi.cas.enums;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * Payment priority (priority); DEFER marks a frozen bill.
 */
public enum PriorityEnum {
    DEFER(new MultiLangEnumBridge("暂缓", "PriorityEnum_0", "fi-cas-common"), "defer");
    private MultiLangEnumBridge name;
    private String value;
    PriorityEnum(MultiLangEnumBridge name , String value) {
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
