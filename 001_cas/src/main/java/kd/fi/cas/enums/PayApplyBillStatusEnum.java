/*
 * Holds the single payment-application status the code names, submitted, whose code "B" equals
 * BillStatusEnum.SUBMIT's; getName loads the localized label and getValue returns the code.
 */
package kd.fi.cas.enums;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * Status of a payment application (billstatus).
 */
public enum PayApplyBillStatusEnum {
    SUBMIT(new MultiLangEnumBridge("已提交", "PayApplyBillStatusEnum_0", "fi-cas-common"), "B");
    private MultiLangEnumBridge name;
    private String value;
    PayApplyBillStatusEnum(MultiLangEnumBridge name , String value) {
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
