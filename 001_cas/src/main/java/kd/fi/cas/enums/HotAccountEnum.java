/*
 * Pairs each red-reversal mark with a localized label and a digit code: "1" on the reversed
 * original and "2" on the reversal. An unmarked bill matches neither constant.
 */
package kd.fi.cas.enums;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * Red-reversal mark (hotaccount): HOTEDBILL the reversed original, HOTBILL the reversal bill.
 */
public enum HotAccountEnum {
    HOTEDBILL(new MultiLangEnumBridge("被红冲", "HotAccountEnum_0", "fi-cas-common"), "1"),
    HOTBILL(new MultiLangEnumBridge("红冲", "HotAccountEnum_1", "fi-cas-common"), "2");
    private MultiLangEnumBridge name;
    private String value;
    HotAccountEnum(MultiLangEnumBridge name , String value) {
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
