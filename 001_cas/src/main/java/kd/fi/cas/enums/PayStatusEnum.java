/*
 * Pairs the two payment-row statuses, not paid "A" and cancelled "B", with localized labels;
 * getValue returns the stored code, and getName loads the label in the current language on each
 * call.
 */
package kd.fi.cas.enums;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * Payment status of a payment application's payment row (entry_paystatus).
 */
public enum PayStatusEnum {
    NOTPAYING(new MultiLangEnumBridge("未付款", "PayStatusEnum_0", "fi-cas-common"), "A"),
    CLANCEL(new MultiLangEnumBridge("已取消", "PayStatusEnum_1", "fi-cas-common"), "B");
    private MultiLangEnumBridge name;
    private String value;
    PayStatusEnum(MultiLangEnumBridge name , String value) {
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
