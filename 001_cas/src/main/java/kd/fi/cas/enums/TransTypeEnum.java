/*
 * Lists internal transfer transaction types, each holding only its string code. Display names are
 * not stored; a switch resolves them from the code through localized resources, so the instance
 * and static getName share one table.
 */
package kd.fi.cas.enums;

import kd.bos.dataentity.resource.ResManager;

public enum  TransTypeEnum {
    INNER_AGENT_PAY("1"),
    INNER_TRANSFER("2"),
    INNER_FUND_TRANSFER("3"),
    INNER_FUND_RECEIVE("4"),
    INNER_FUND_COLLECTION("5"),
    INNER_LINKAGE_PAY("14"),
    ;
    private String value;

    TransTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return  getName(value);
    }

    /**
     * Unknown codes return an empty string. A null value throws NullPointerException, because
     * switching on a String dereferences it. For example, "14" yields the linkage-payment text.
     */
    public static String getName(String value) {
        switch (value) {
            case "1":
                return ResManager.loadKDString("内部代付", "TransTypeEnum_0", "fi-cas-common");
            case "2":
                return ResManager.loadKDString("内部转账 ", "TransTypeEnum_1", "fi-cas-common");
            case "3":
                return ResManager.loadKDString("内部划拨", "TransTypeEnum_2", "fi-cas-common");
            case "4":
                return ResManager.loadKDString("内部收款", "TransTypeEnum_3", "fi-cas-common");
            case  "5":
                return ResManager.loadKDString("内部归集", "TransTypeEnum_4", "fi-cas-common");
            case "14":
                return ResManager.loadKDString("联动支付", "TransTypeEnum_5", "fi-cas-common");
            default:
                return "";
        }
    }
}
