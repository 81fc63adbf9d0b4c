/*
 * A mutable, serializable holder that callers fill through setters before handing it to the
 * balance calculation. Nothing is checked or defaulted here: unset object fields stay null, the
 * booleans false, and year and month 0. BalanceModelUpService, for example, sets only the org and
 * the type, so a reader must cope with null accounts, currency and dates.
 */
package kd.fi.cas.business.balancemodel.calculate.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A request for balances (org, accounts, currency, balance type "1" cash, "2" bank journal, "3"
 * statement, date range); it also carries the reset information a recalculation hands to the DAO.
 */
public class RequestBalanceParameter implements Serializable {
    /**
     * The version id is fixed. An older serialized form therefore still reads after a field is
     * added, with the new field left at its default.
     */
    private static final long serialVersionUID = 1L;

    private Long orgId;
    /**
     * This may be null, or a set the caller keeps using, because the setter stores the reference
     * it is given.
     */
    private Set<Long> accountIds;
    private Long currencyId;
    /**
     * Only the BalanceType codes "1", "2" and "3" resolve in BalanceUtil.getEntityName; any other
     * value, null included, makes it throw IllegalArgumentException.
     */
    private String type;
    private Date startDate;
    private Date endDate;
    /** org id -> the reconciliation period its finished statement initialisation starts in */
    private Map<Long, DynamicObject> startInitState;
    /** keys "type_org_account_currency_resetPeriod" of the audited, non-discarded resets */
    private Map<String, Boolean> resetJournals;
    private boolean recomputeCurrent;
    private boolean reset;
    /**
     * This has no default, so an unset balance reads as null rather than zero.
     */
    private BigDecimal balance;
    /**
     * Year and month are primitives that start at 0, so a reader cannot tell an unset month from
     * one set to 0.
     */
    private int year;
    private int month;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Set<Long> getAccountIds() {
        return accountIds;
    }

    public void setAccountIds(Set<Long> accountIds) {
        this.accountIds = accountIds;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Map<Long, DynamicObject> getStartInitState() {
        return startInitState;
    }

    public void setStartInitState(Map<Long, DynamicObject> startInitState) {
        this.startInitState = startInitState;
    }

    public Map<String, Boolean> getResetJournals() {
        return resetJournals;
    }

    public void setResetJournals(Map<String, Boolean> resetJournals) {
        this.resetJournals = resetJournals;
    }

    /**
     * This getter uses the get prefix rather than is, unlike isReset, so code that looks the
     * property up by accessor name must use getRecomputeCurrent.
     */
    public boolean getRecomputeCurrent() {
        return recomputeCurrent;
    }

    public void setRecomputeCurrent(boolean recomputeCurrent) {
        this.recomputeCurrent = recomputeCurrent;
    }

    public boolean isReset() {
        return reset;
    }

    public void setReset(boolean reset) {
        this.reset = reset;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }
}
