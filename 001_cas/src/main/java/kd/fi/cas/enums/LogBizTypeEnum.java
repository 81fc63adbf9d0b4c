/*
 * Enumerates the draft business types recorded in logs (endorse, pledge, discount, related
 * payment), each pairing a localized name with a lowercase code. The static getName maps a stored
 * code back to its display text.
 */
package kd.fi.cas.enums;

import kd.bos.bundle.MultiLangEnumBridge;

public enum LogBizTypeEnum {
    ENDORSE(new MultiLangEnumBridge("票据背书", "LogBizStatusEnum_1", "tmc-cdm-common"),"endorse"),
    PLEDGE(new MultiLangEnumBridge("票据质押","LogBizStatusEnum_2", "tmc-cdm-common"),"pledge"),
    DISCOUNT(new MultiLangEnumBridge("票据贴现", "LogBizStatusEnum_3", "tmc-cdm-common"),"discount"),
    RELATEDPAY(new MultiLangEnumBridge("关联付款", "LogBizTypeEnum_4", "tmc-cdm-common"),"relatedpay");
    private MultiLangEnumBridge name;
    private String value;
    LogBizTypeEnum(MultiLangEnumBridge name , String value) {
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
     * Returns null for an unknown or null code, because each constant's code is the receiver of
     * equals.
     */
    public static String getName(String value) {
        String name = null;
        for (LogBizTypeEnum status : LogBizTypeEnum.values()) {
            if (status.getValue().equals(value)) {
                name = status.getName();
                break;
            }
        }
        return name;
    }
}
