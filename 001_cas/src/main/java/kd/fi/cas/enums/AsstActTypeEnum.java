/*
 * Pairs each counterparty kind with a localized label and a stored code; getValue returns the code
 * kept on the bill, and the code also names the entity to read the counterparty from.
 */
package kd.fi.cas.enums;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * Payee/payer kinds; the stored value is the entity number of the counterparty,
 * or "other" for a free-text counterparty.
 */
public enum AsstActTypeEnum {
    CUSTOMER(new MultiLangEnumBridge("客户", "AsstActTypeEnum_0", "fi-cas-common"), "bd_customer"),
    SUPPLIER(new MultiLangEnumBridge("供应商", "AsstActTypeEnum_1", "fi-cas-common"), "bd_supplier"),
    COMPANY(new MultiLangEnumBridge("公司", "AsstActTypeEnum_2", "fi-cas-common"), "bos_org"),
    EMPLOYEE(new MultiLangEnumBridge("职员", "AsstActTypeEnum_3", "fi-cas-common"), "bos_user"),
    OTHER(new MultiLangEnumBridge("其他", "AsstActTypeEnum_4", "fi-cas-common"), "other");
    private MultiLangEnumBridge name;
    private String value;
    AsstActTypeEnum(MultiLangEnumBridge name , String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Loads the label in the user's current language on each call; the label is not cached.
     */
    public String getName() {
        return name.loadKDString();
    }

    public String getValue() {
        return value;
    }
}
