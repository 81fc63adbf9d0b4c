package kd.fi.cas.business.balancemodel.calculate.dto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Set;

/**
 * One balance row of an org, account and currency, valid from its start date until its end date
 * (exclusive): the opening (monthStart) and closing (monthBalance) balance of its start day, the
 * debit (payAmount) and credit (revenueAmount) totals and the number of records (stroke) of that
 * day. A reset row's opening is fixed by an initialisation or reset instead of carried forward.
 */
public class Balance implements Serializable {
    private static final long serialVersionUID = 1L;

    private String balanceTableName;
    private Long orgId;
    private Long accountId;
    private Long currencyId;
    private BigDecimal monthStart = BigDecimal.ZERO;
    private BigDecimal monthBalance = BigDecimal.ZERO;
    private BigDecimal payAmount = BigDecimal.ZERO;
    private BigDecimal revenueAmount = BigDecimal.ZERO;
    private Date startDate;
    private Date endDate;
    private int year;
    private int month;
    private boolean reset;
    private int stroke;
    /** the balance-model log rows this balance was built from */
    private Set<Long> initLogIds;

    public String getBalanceTableName() {
        return balanceTableName;
    }

    public void setBalanceTableName(String balanceTableName) {
        this.balanceTableName = balanceTableName;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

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

    public BigDecimal getMonthStart() {
        return monthStart;
    }

    public void setMonthStart(BigDecimal monthStart) {
        this.monthStart = monthStart;
    }

    public BigDecimal getMonthBalance() {
        return monthBalance;
    }

    public void setMonthBalance(BigDecimal monthBalance) {
        this.monthBalance = monthBalance;
    }

    public BigDecimal getPayAmount() {
        return payAmount;
    }

    public void setPayAmount(BigDecimal payAmount) {
        this.payAmount = payAmount;
    }

    public BigDecimal getRevenueAmount() {
        return revenueAmount;
    }

    public void setRevenueAmount(BigDecimal revenueAmount) {
        this.revenueAmount = revenueAmount;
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

    public boolean isReset() {
        return reset;
    }

    public void setReset(boolean reset) {
        this.reset = reset;
    }

    public int getStroke() {
        return stroke;
    }

    public void setStroke(int stroke) {
        this.stroke = stroke;
    }

    public Set<Long> getInitLogIds() {
        return initLogIds;
    }

    public void setInitLogIds(Set<Long> initLogIds) {
        this.initLogIds = initLogIds;
    }
}
