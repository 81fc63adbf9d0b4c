/*
 * A mutable holder of one bill's movement, filled through setters. BalanceModelLogHelper gets one
 * for each logged movement or opening entry, reads it back to build the insert row, and uses its
 * fromDatabase flag to choose which bills to lock. OccurDataInfo extends it with a date range and
 * a record count.
 */
package kd.fi.cas.business.balancemodel.log.bean;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One bill's movement as a balance-model log row records it.
 */
public class BillDataInfo {
    /**
     * The ids are primitives, so unset ones read as 0. The log helper also passes 0 for a bill
     * without a key and for a missing org.
     */
    private long billid;
    private String billNo;
    private long orgid;
    private long acctid;
    private long currencyid;
    /**
     * Both amounts start at zero, but the setters accept null, so readers still guard against it,
     * as the log helper's nz does.
     */
    private BigDecimal debitamount = BigDecimal.ZERO;
    private BigDecimal creditamount = BigDecimal.ZERO;
    private Date bookdate;
    /**
     * This is boxed so that it can stay null, as it does for a movement whose bill has no period.
     */
    private Long period;
    /**
     * This is true only for a bill whose id was found stored; only such infos are handed to the
     * lock step.
     */
    private boolean fromDatabase;

    public long getBillid() {
        return billid;
    }

    public void setBillid(long billid) {
        this.billid = billid;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public long getOrgid() {
        return orgid;
    }

    public void setOrgid(long orgid) {
        this.orgid = orgid;
    }

    public long getAcctid() {
        return acctid;
    }

    public void setAcctid(long acctid) {
        this.acctid = acctid;
    }

    public long getCurrencyid() {
        return currencyid;
    }

    public void setCurrencyid(long currencyid) {
        this.currencyid = currencyid;
    }

    public BigDecimal getDebitamount() {
        return debitamount;
    }

    public void setDebitamount(BigDecimal debitamount) {
        this.debitamount = debitamount;
    }

    public BigDecimal getCreditamount() {
        return creditamount;
    }

    public void setCreditamount(BigDecimal creditamount) {
        this.creditamount = creditamount;
    }

    public Date getBookdate() {
        return bookdate;
    }

    public void setBookdate(Date bookdate) {
        this.bookdate = bookdate;
    }

    public Long getPeriod() {
        return period;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }

    public boolean isFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
