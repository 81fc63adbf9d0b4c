/*
 * Holds the single payee-change status the code names, changing, coded "1"; getName loads its
 * localized label, and getValue returns the code stored on the payment application row.
 */
package kd.fi.cas.enums;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * Payee-change status of a payment application row (e_chgstatus).
 */
public enum PayApplyRecChgStatusEnum {
    CHGING(new MultiLangEnumBridge("变更中", "PayApplyRecChgStatusEnum_0", "fi-cas-common"), "1");
    private MultiLangEnumBridge name;
    private String value;
    PayApplyRecChgStatusEnum(MultiLangEnumBridge name , String value) {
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
