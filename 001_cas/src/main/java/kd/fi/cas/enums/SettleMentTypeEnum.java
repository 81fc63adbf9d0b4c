/*
 * Pairs each settlement-method category with a localized label and a digit code from "0" to "7";
 * getValue gives the stored settlementtype code, and getName gives the label in the current
 * language.
 */
package kd.fi.cas.enums;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * Settlement-method categories (settlementtype of a settlement type). The draft codes are the
 * ones DraftHelper.getKey maps: CHECK "1", PROMISSORY "2", BUSINESS "5", BANK "6".
 */
public enum SettleMentTypeEnum {
    /**
     * Cash is code "0", and the codes then rise by one in declaration order up to VIRTUAL "7".
     */
    MONEY(new MultiLangEnumBridge("现金", "SettleMentTypeEnum_0", "fi-cas-common"), "0"),
    CHECK(new MultiLangEnumBridge("支票", "SettleMentTypeEnum_1", "fi-cas-common"), "1"),
    PROMISSORY(new MultiLangEnumBridge("本票", "SettleMentTypeEnum_2", "fi-cas-common"), "2"),
    /**
     * DRAFT is the remittance category "3", not a draft bill; the draft-bill categories are CHECK,
     * PROMISSORY, BUSINESS and BANK.
     */
    DRAFT(new MultiLangEnumBridge("汇兑", "SettleMentTypeEnum_3", "fi-cas-common"), "3"),
    CREDIT(new MultiLangEnumBridge("信用证", "SettleMentTypeEnum_4", "fi-cas-common"), "4"),
    BUSINESS(new MultiLangEnumBridge("商业汇票", "SettleMentTypeEnum_5", "fi-cas-common"), "5"),
    BANK(new MultiLangEnumBridge("银行汇票", "SettleMentTypeEnum_6", "fi-cas-common"), "6"),
    VIRTUAL(new MultiLangEnumBridge("虚拟结算", "SettleMentTypeEnum_7", "fi-cas-common"), "7");
    private MultiLangEnumBridge name;
    private String value;
    SettleMentTypeEnum(MultiLangEnumBridge name , String value) {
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
