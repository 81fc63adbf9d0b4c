/*
 * Pairs each payment channel with a localized label and a lower-case code: "counter" for the bank
 * counter, "onlinebank" for online banking and "bei" for the direct bank-enterprise link.
 */
package kd.fi.cas.enums;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * Payment channel (paymentchannel).
 */
public enum PaymentChannelEnum {
    COUNTER(new MultiLangEnumBridge("银行柜台", "PaymentChannelEnum_0", "fi-cas-common"), "counter"),
    ONLINEBANK(new MultiLangEnumBridge("网上银行", "PaymentChannelEnum_1", "fi-cas-common"), "onlinebank"),
    BEI(new MultiLangEnumBridge("银企互联", "PaymentChannelEnum_2", "fi-cas-common"), "bei");
    private MultiLangEnumBridge name;
    private String value;
    PaymentChannelEnum(MultiLangEnumBridge name , String value) {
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
