/*
 * Pairs each origin of a reconciled item with a localized label and a one-character code from "1"
 * to "8"; getValue gives the stored code, and getName gives the label in the user's language.
 */
package kd.fi.cas.enums;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * Source of a reconciled statement or journal line; ENTER_BYHAND is the "1" that manually
 * entered journals store.
 */
public enum CheckedResultSourceEnum {
    ENTER_BYHAND(new MultiLangEnumBridge("手工录入", "CheckedResultSourceEnum_0", "fi-cas-common"), "1"),
    BILL_PRODUCE(new MultiLangEnumBridge("单据生成", "CheckedResultSourceEnum_1", "fi-cas-common"), "2"),
    VOUCHER_ACCOUNT(new MultiLangEnumBridge("凭证引入", "CheckedResultSourceEnum_2", "fi-cas-common"), "3"),
    /**
     * INTRODUCE_BYHAND "4", ADD_BYHAND "5" and ENTER_BYHAND "1" differ only by code and label, so
     * filter by code, not by label.
     */
    INTRODUCE_BYHAND(new MultiLangEnumBridge("手工引入", "CheckedResultSourceEnum_3", "fi-cas-common"), "4"),
    ADD_BYHAND(new MultiLangEnumBridge("手工新增", "CheckedResultSourceEnum_4", "fi-cas-common"), "5"),
    /**
     * The two download sources, "6" and "7", have separate codes, so a filter on downloaded items
     * needs both.
     */
    BNKK_TRANSDOWNLOAD(new MultiLangEnumBridge("银企下载", "CheckedResultSourceEnum_5", "fi-cas-common"), "6"),
    INNER_FIN_DOWNLOAD(new MultiLangEnumBridge("内部金融下载", "CheckedResultSourceEnum_6", "fi-cas-common"), "7"),
    STANDARD_IMPORT(new MultiLangEnumBridge("标准引入", "CheckedResultSourceEnum_7", "fi-cas-common"), "8");
    private MultiLangEnumBridge name;
    private String value;
    CheckedResultSourceEnum(MultiLangEnumBridge name , String value) {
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
