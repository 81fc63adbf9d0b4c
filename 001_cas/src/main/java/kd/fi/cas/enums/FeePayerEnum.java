/*
 * Pairs the two fee-bearer options with a localized label and the stored feepayer code: "pay" when
 * the payer bears the fee, and "both" when the two parties share it.
 */
package kd.fi.cas.enums;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * Who bears the bank fee (feepayer).
 */
public enum FeePayerEnum {
    PAY(new MultiLangEnumBridge("付款方", "FeePayerEnum_0", "fi-cas-common"), "pay"),
    BOTH(new MultiLangEnumBridge("双方", "FeePayerEnum_1", "fi-cas-common"), "both");
    private MultiLangEnumBridge name;
    private String value;
    FeePayerEnum(MultiLangEnumBridge name , String value) {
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
