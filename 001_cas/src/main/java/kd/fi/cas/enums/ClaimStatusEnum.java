/*
 * Pairs each claim-notice status with a localized label and a digit code from "1" to "6"; getValue
 * gives the stored claimstatus code, and getName gives the label in the current language.
 */
package kd.fi.cas.enums;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * Claim status of a claim notice (claimstatus).
 */
public enum ClaimStatusEnum {
    WAIT(new MultiLangEnumBridge("待认领", "ClaimStatusEnum_0", "fi-cas-common"), "1"),
    PART(new MultiLangEnumBridge("部分认领", "ClaimStatusEnum_1", "fi-cas-common"), "2"),
    CLAIMED(new MultiLangEnumBridge("已认领", "ClaimStatusEnum_2", "fi-cas-common"), "3"),
    SURE(new MultiLangEnumBridge("已确认", "ClaimStatusEnum_3", "fi-cas-common"), "4"),
    /**
     * CHANGE and APPEAL share names with ClaimTypeEnum constants but not codes: they are "5" and
     * "6" here and "2" and "3" there.
     */
    CHANGE(new MultiLangEnumBridge("变更中", "ClaimStatusEnum_4", "fi-cas-common"), "5"),
    APPEAL(new MultiLangEnumBridge("异议中", "ClaimStatusEnum_5", "fi-cas-common"), "6");
    private MultiLangEnumBridge name;
    private String value;
    ClaimStatusEnum(MultiLangEnumBridge name , String value) {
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
