/*
 * Holds the one change type the code names, the payee-information change, with its localized label
 * and the stored chgtype code "recchg" that getValue returns.
 */
package kd.fi.cas.enums;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * Change type of a payment-info change bill (chgtype).
 */
public enum ChgTypeEnum {
    RECCHG(new MultiLangEnumBridge("收款信息变更", "ChgTypeEnum_0", "fi-cas-common"), "recchg");
    private MultiLangEnumBridge name;
    private String value;
    ChgTypeEnum(MultiLangEnumBridge name , String value) {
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
