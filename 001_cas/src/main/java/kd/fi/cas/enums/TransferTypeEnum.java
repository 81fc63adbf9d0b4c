/*
 * Holds the single transfer type the code names, transfer within the same org, coded "1"; getName
 * loads its localized label, and getValue returns the stored transfertype code.
 */
package kd.fi.cas.enums;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * Transfer type of a transfer application (transfertype).
 */
public enum TransferTypeEnum {
    SAME_TRANSFER(new MultiLangEnumBridge("同组织调拨", "TransferTypeEnum_0", "fi-cas-common"), "1");
    private MultiLangEnumBridge name;
    private String value;
    TransferTypeEnum(MultiLangEnumBridge name , String value) {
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
