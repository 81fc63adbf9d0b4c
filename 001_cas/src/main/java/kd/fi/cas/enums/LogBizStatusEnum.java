/*
 * Holds the single trade status the code names, in progress, with its localized label and the
 * stored code "process"; getName loads the label in the current language.
 */
package kd.fi.cas.enums;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * Trade status of a draft ledger entry.
 */
public enum LogBizStatusEnum {
    PROCESS(new MultiLangEnumBridge("处理中", "LogBizStatusEnum_0", "fi-cas-common"), "process");
    private MultiLangEnumBridge name;
    private String value;
    LogBizStatusEnum(MultiLangEnumBridge name , String value) {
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
