package kd.fi.cas.business.balancemodel.log.enums;

/**
 * Stored codes: CASH "1" (cash journal), JOURNAL "2" (bank journal), STATE "3" (bank statement).
 */
public enum BalanceType {
    CASH("1"),
    JOURNAL("2"),
    STATE("3");
    private String value;

    BalanceType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
