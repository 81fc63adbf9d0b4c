/*
 * Holds the single payment status of a payment application the code names, not paid, coded "A"
 * like PayStatusEnum.NOTPAYING; getName loads the localized label and getValue returns the code.
 */
package kd.fi.cas.enums;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * Payment status of a payment application (paidstatus).
 */
public enum PayApplyPayStatusEnum {
    NOTPAYING(new MultiLangEnumBridge("未付款", "PayApplyPayStatusEnum_0", "fi-cas-common"), "A");
    private MultiLangEnumBridge name;
    private String value;
    PayApplyPayStatusEnum(MultiLangEnumBridge name , String value) {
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
