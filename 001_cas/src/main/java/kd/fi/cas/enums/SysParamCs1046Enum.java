/*
 * Pairs each option of the confirm-payment parameters with a localized label and a digit code: "1"
 * different currency, "2" foreign exchange rate, "3" payment date. getValue returns the code, and
 * getName returns the label in the current language.
 */
package kd.fi.cas.enums;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * Options of the parameters cs1046/cs1047: what confirm-payment may update or supply.
 */
public enum SysParamCs1046Enum {
    DIFF(new MultiLangEnumBridge("异币别", "SysParamCs1046Enum_0", "fi-cas-common"), "1"),
    FOREIGN(new MultiLangEnumBridge("外币汇率", "SysParamCs1046Enum_1", "fi-cas-common"), "2"),
    PAYDATE(new MultiLangEnumBridge("付款日期", "SysParamCs1046Enum_2", "fi-cas-common"), "3");
    private MultiLangEnumBridge name;
    private String value;
    SysParamCs1046Enum(MultiLangEnumBridge name , String value) {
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
