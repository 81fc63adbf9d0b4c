package kd.fi.cas.business.balancemodel.calculate.enums;

/**
 * The balance entity of each balance type: cash journal, bank journal, bank statement.
 */
public enum BalanceModelMeta {
    CASH("cas_balancemodel_cash"),
    JOURNAL("cas_balancemodel_journal"),
    STATE("cas_balancemodel_state");

    private final String metaName;

    BalanceModelMeta(String metaName) {
        this.metaName = metaName;
    }

    public String getMetaName() {
        return metaName;
    }
}
