package kd.fi.cas.business.balancemodel.log.enums;

/**
 * What happened to the bills a balance-model log row records. Stored code: ADD "add".
 */
public enum OperateType {
    ADD("add");
    private String value;

    OperateType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
