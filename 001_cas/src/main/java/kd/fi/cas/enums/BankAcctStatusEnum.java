/*
 * Pairs the two account states that AccountBankHelper excludes from usable accounts with a
 * localized label and the stored acctstatus code; a normal account matches no constant here.
 */
package kd.fi.cas.enums;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * Status of a bank account (acctstatus).
 */
public enum BankAcctStatusEnum {
    CLOSED(new MultiLangEnumBridge("已销户", "BankAcctStatusEnum_0", "fi-cas-common"), "closed"),
    FREEZE(new MultiLangEnumBridge("已冻结", "BankAcctStatusEnum_1", "fi-cas-common"), "freeze");
    private MultiLangEnumBridge name;
    private String value;
    BankAcctStatusEnum(MultiLangEnumBridge name , String value) {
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
