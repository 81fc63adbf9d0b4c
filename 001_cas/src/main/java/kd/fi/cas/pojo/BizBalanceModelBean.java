/*
 * Plain mutable holder with no checks: each getter returns what its setter last stored, and a
 * field that no one set stays null.
 */
package kd.fi.cas.pojo;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One account and currency in a balance-model request; the answer fills the balance and the time
 * it was last updated.
 */
public class BizBalanceModelBean {
    private Long accountId;
    private Long currencyId;
    private String balanceType;
    /**
     * Null until the answer fills it; BigDecimal keeps the balance exact, with no floating-point
     * rounding.
     */
    private BigDecimal amount;
    /**
     * The setter keeps the caller's Date object itself rather than a copy, so changing that Date
     * later also changes this bean's value.
     */
    private Date lastTime;

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public String getBalanceType() {
        return balanceType;
    }

    public void setBalanceType(String balanceType) {
        this.balanceType = balanceType;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public Date getLastTime() {
        return lastTime;
    }

    public void setLastTime(Date lastTime) {
        this.lastTime = lastTime;
    }
}
