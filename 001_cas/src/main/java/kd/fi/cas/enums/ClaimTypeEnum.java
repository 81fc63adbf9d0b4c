/*
 * Pairs each claim-bill type with a localized label and a digit code, and adds a static lookup
 * from a stored code to its label.
 */
package kd.fi.cas.enums;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * Claim type of a claim bill (claimtype).
 */
public enum ClaimTypeEnum {
    CLAIM(new MultiLangEnumBridge("认领", "ClaimTypeEnum_0", "fi-cas-common"), "1"),
    CHANGE(new MultiLangEnumBridge("变更", "ClaimTypeEnum_1", "fi-cas-common"), "2"),
    APPEAL(new MultiLangEnumBridge("异议", "ClaimTypeEnum_2", "fi-cas-common"), "3"),
    ADJUST(new MultiLangEnumBridge("调整", "ClaimTypeEnum_3", "fi-cas-common"), "4");
    private MultiLangEnumBridge name;
    private String value;
    ClaimTypeEnum(MultiLangEnumBridge name , String value) {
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
        // Scans the constants in declaration order and stops at the first whose code equals the
        // argument; for "3" that is APPEAL, so the method returns its localized label.
        for (ClaimTypeEnum status : ClaimTypeEnum.values()) {
            // equals is called on the constant's code, so a null argument makes it return false
            // rather than throw.
            if (status.getValue().equals(value)) {
                name = status.getName();
                break;
            }
        }
        return name;
    }
}
