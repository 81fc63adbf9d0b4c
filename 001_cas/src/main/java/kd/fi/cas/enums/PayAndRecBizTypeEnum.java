/*
 * Pairs two business types, funds sweep-up and settlement-center collection, with a localized
 * label and a three-digit code, "201" and "101"; the constants are declared in that order, not in
 * code order.
 */
package kd.fi.cas.enums;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * Business type of a payment or receiving type (biztype).
 */
public enum PayAndRecBizTypeEnum {
    FUNDS_UP(new MultiLangEnumBridge("资金上划", "PayAndRecBizTypeEnum_0", "fi-cas-common"), "201"),
    SETTLCENTER_COLLECT(new MultiLangEnumBridge("结算中心归集", "PayAndRecBizTypeEnum_1", "fi-cas-common"), "101");
    private MultiLangEnumBridge name;
    private String value;
    PayAndRecBizTypeEnum(MultiLangEnumBridge name , String value) {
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
