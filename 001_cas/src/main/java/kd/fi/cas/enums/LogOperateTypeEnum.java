/*
 * Pairs each operation on a draft ledger entry with a localized label and a lower-case code equal
 * to the constant's name: "complete", "cancelcomplete" and "delete". getName loads the label in
 * the current language on each call.
 */
package kd.fi.cas.enums;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * Operation on a draft ledger entry.
 */
public enum LogOperateTypeEnum {
    COMPLETE(new MultiLangEnumBridge("完成", "LogOperateTypeEnum_0", "fi-cas-common"), "complete"),
    CANCELCOMPLETE(new MultiLangEnumBridge("取消完成", "LogOperateTypeEnum_1", "fi-cas-common"), "cancelcomplete"),
    DELETE(new MultiLangEnumBridge("删除", "LogOperateTypeEnum_2", "fi-cas-common"), "delete");
    private MultiLangEnumBridge name;
    private String value;
    LogOperateTypeEnum(MultiLangEnumBridge name , String value) {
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
