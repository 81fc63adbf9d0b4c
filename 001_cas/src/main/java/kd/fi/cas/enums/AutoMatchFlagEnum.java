/*
 * Enumerates auto-match states, each pairing a localized display name with a one-digit code. The
 * static getName turns a stored code back into its display text.
 */
package kd.fi.cas.enums;

import kd.bos.permission.enums.MultiLangEnumBridge;

public enum AutoMatchFlagEnum {
    /**
     * 自动匹配状态枚举
    */
    NONE(new MultiLangEnumBridge("未匹配", "AutoMatchFlagEnum_0", "tmc-cas-common"),"0"),
    ALL(new MultiLangEnumBridge("已匹配", "AutoMatchFlagEnum_1", "tmc-cas-common"), "1"),
    SOME(new MultiLangEnumBridge("部分匹配","AutoMatchFlagEnum_2", "tmc-cas-common"),"2"),
    ERROR(new MultiLangEnumBridge("匹配异常", "AutoMatchFlagEnum_3", "tmc-cas-common"),"3");
    private MultiLangEnumBridge name;
    private String value;
    AutoMatchFlagEnum(MultiLangEnumBridge name , String value) {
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
     * Scans the constants in declaration order and returns the first matching name. Returns null
     * when no code matches, including for a null argument.
     */
    public static String getName(String value) {
        String name = null;
        for (AutoMatchFlagEnum status : AutoMatchFlagEnum.values()) {
            if (status.getValue().equals(value)) {
                name = status.getName();
                break;
            }
        }
        return name;
    }
}
