package kd.fi.cas.enums;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * Bill status codes (billstatus): SAVE "A", SUBMIT "B", AUDIT "C", PAY (paid or received) "D",
 * BEING (being paid) "E"; the later ones are the payment bill's after-payment states.
 */
public enum BillStatusEnum {
    SAVE(new MultiLangEnumBridge("暂存", "BillStatusEnum_0", "fi-cas-common"), "A"),
    SUBMIT(new MultiLangEnumBridge("已提交", "BillStatusEnum_1", "fi-cas-common"), "B"),
    AUDIT(new MultiLangEnumBridge("已审核", "BillStatusEnum_2", "fi-cas-common"), "C"),
    PAY(new MultiLangEnumBridge("已付款", "BillStatusEnum_3", "fi-cas-common"), "D"),
    BEING(new MultiLangEnumBridge("付款中", "BillStatusEnum_4", "fi-cas-common"), "E"),
    DRAFTING(new MultiLangEnumBridge("票据关联中", "BillStatusEnum_5", "fi-cas-common"), "F"),
    RENOTE(new MultiLangEnumBridge("已退票", "BillStatusEnum_6", "fi-cas-common"), "G"),
    REFUND(new MultiLangEnumBridge("已退款", "BillStatusEnum_7", "fi-cas-common"), "H"),
    CHARGEBANK(new MultiLangEnumBridge("已退单", "BillStatusEnum_8", "fi-cas-common"), "I"),
    DEAD(new MultiLangEnumBridge("已作废", "BillStatusEnum_9", "fi-cas-common"), "J");
    private MultiLangEnumBridge name;
    private String value;
    BillStatusEnum(MultiLangEnumBridge name , String value) {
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
