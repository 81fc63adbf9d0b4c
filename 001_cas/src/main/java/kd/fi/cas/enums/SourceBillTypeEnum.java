package kd.fi.cas.enums;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * Source bill types of a journal; the stored value is the source entity number.
 */
public enum SourceBillTypeEnum {
    PAYBILL(new MultiLangEnumBridge("付款单", "SourceBillTypeEnum_0", "fi-cas-common"), "cas_paybill"),
    RECBILL(new MultiLangEnumBridge("收款单", "SourceBillTypeEnum_1", "fi-cas-common"), "cas_recbill"),
    AGENTPAYBILL(new MultiLangEnumBridge("代发单", "SourceBillTypeEnum_2", "fi-cas-common"), "cas_agentpaybill"),
    EXCHANGEBILL(new MultiLangEnumBridge("外币兑换单", "SourceBillTypeEnum_3", "fi-cas-common"), "cas_exchangebill");
    private MultiLangEnumBridge name;
    private String value;
    SourceBillTypeEnum(MultiLangEnumBridge name , String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns null for an unknown code and also for a null code.
     */
    public static String getName(String value) {
        String name = null;
        for (SourceBillTypeEnum status : SourceBillTypeEnum.values()) {
            if (status.getValue().equals(value)) {
                name = status.getName();
                break;
            }
        }
        return name;
    }
}
