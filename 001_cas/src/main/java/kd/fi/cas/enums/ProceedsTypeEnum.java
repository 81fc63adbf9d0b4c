package kd.fi.cas.enums;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * Payee's way of receiving (paymentterm): ONE by FPS account, TWO by phone, three by e-mail.
 */
public enum ProceedsTypeEnum {
    ONE(new MultiLangEnumBridge("FPS账号", "ProceedsTypeEnum_0", "fi-cas-common"), "1"),
    TWO(new MultiLangEnumBridge("电话", "ProceedsTypeEnum_1", "fi-cas-common"), "2"),
    three(new MultiLangEnumBridge("邮箱", "ProceedsTypeEnum_2", "fi-cas-common"), "3");
    private MultiLangEnumBridge name;
    private String value;
    ProceedsTypeEnum(MultiLangEnumBridge name , String value) {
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
