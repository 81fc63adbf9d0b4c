/*
 * Holds the single match status the code names, matched, coded "1"; getName loads its localized
 * label, and getValue returns the code that matchstatus stores.
 */
package kd.fi.cas.enums;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * Match status of an auto-match result (matchstatus).
 */
public enum ResultSaveAutoMatchStatus {
    AlMATCH(new MultiLangEnumBridge("已匹配", "ResultSaveAutoMatchStatus_0", "fi-cas-common"), "1");
    private MultiLangEnumBridge name;
    private String value;
    ResultSaveAutoMatchStatus(MultiLangEnumBridge name , String value) {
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
