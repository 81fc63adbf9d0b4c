/*
 * Builders fill one JournalInfo per journal line, and JournalServiceAdapter checks it and turns it
 * into a cas_bankjournal record when accountBank is set, or into a cas_cashjournal record
 * otherwise. Most fields are copied one for one onto the record; the bank account decides the
 * entity and the bank-only fields, payDate or bizDate gives the book date, and org sets the
 * numbering org. The entry rows become the record's entry collection.
 */
package kd.fi.cas.business.journal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One journal line a bill books: the org and the bank or cash account, the direction (1 receipt
 * on the debit side, 2 payment on the credit side) with its amounts, the opposite party, the
 * source bill, and the dates and flags the journal record keeps. Its entry rows carry the
 * amounts by fund flow item. The bank-check data is either the bill's bank-check rows or its
 * bank-check flag text.
 */
public class JournalInfo {
    /**
     * Set on the record and on each of its entry rows; its primary key, as a string, is the org
     * passed to the code rule that numbers the record, and a null org passes null.
     */
    private DynamicObject org;
    /**
     * A non-null value sends the line to the bank journal and alone brings in openorg from the
     * account, oppbank, oppacctnumber, settlementnumber and bankcheckflag; ischeck starts false
     * and isvalid true.
     */
    private DynamicObject accountBank;
    /**
     * Read only when accountBank is null; a line with neither account fails the booking check.
     */
    private DynamicObject accountCash;
    /**
     * Both sides are written as set; the adapter does not derive them from direction or from each
     * other.
     */
    private BigDecimal creditAmount;
    private BigDecimal debitAmount;
    private BigDecimal localAmount;
    private BigDecimal fee;
    /**
     * A primitive, so a line left unset is written as 0.
     */
    private int direction;
    private String oppUnit;
    private String oppAcctNumber;
    private String oppBank;
    private String batchNo;
    /**
     * Copied to exchangerate; localAmount is written next to it as given, not computed from it.
     */
    private BigDecimal exchangeRate;
    private DynamicObject currency;
    /**
     * Starts as an empty list so a line without rows saves a record with no entry rows; the
     * adapter iterates it, so it must not be set to null.
     */
    private List<JournalEntryInfo> entry = new ArrayList<>();
    /**
     * Written as bizdate and also used as bookdate when payDate is null, e.g. payDate null and
     * bizDate set gives a record booked on the business date.
     */
    private Date bizDate;
    private String description;
    /**
     * Primitive; written as the record's source, 0 when never set.
     */
    private int source;
    private DynamicObject settlementType;
    private String settlementNumber;
    private DynamicObject cashier;
    private String sourceBillType;
    private String sourceBillNumber;
    /**
     * The bill's own number, shown in the adapter's error messages; the journal record gets a
     * fresh number from the code rule instead.
     */
    private String billno;
    /**
     * Written as sourcebillid, the key the adapter uses to find a bill's journal records when
     * checking for duplicate booking and when cancelling; a primitive, so 0 when unset.
     */
    private long sourceBillId;
    /**
     * Written only to bank journal records.
     */
    private String bankCheckFlag;
    private Object bankCheckEntity;
    /**
     * When set, becomes the record's bookdate in place of bizDate.
     */
    private Date payDate;
    private String paychannel;
    private Date traceDate;
    /**
     * Written as pddate; avd below goes to avddate.
     */
    private Date pd;
    private Date avd;
    private String feepayer;
    private Date preparationdate;

    public DynamicObject getOrg() {
        return org;
    }

    public void setOrg(DynamicObject org) {
        this.org = org;
    }

    public DynamicObject getAccountBank() {
        return accountBank;
    }

    public void setAccountBank(DynamicObject accountBank) {
        this.accountBank = accountBank;
    }

    public DynamicObject getAccountCash() {
        return accountCash;
    }

    public void setAccountCash(DynamicObject accountCash) {
        this.accountCash = accountCash;
    }

    public BigDecimal getCreditAmount() {
        return creditAmount;
    }

    public void setCreditAmount(BigDecimal creditAmount) {
        this.creditAmount = creditAmount;
    }

    public BigDecimal getDebitAmount() {
        return debitAmount;
    }

    public void setDebitAmount(BigDecimal debitAmount) {
        this.debitAmount = debitAmount;
    }

    public BigDecimal getLocalAmount() {
        return localAmount;
    }

    public void setLocalAmount(BigDecimal localAmount) {
        this.localAmount = localAmount;
    }

    public BigDecimal getFee() {
        return fee;
    }

    public void setFee(BigDecimal fee) {
        this.fee = fee;
    }

    public int getDirection() {
        return direction;
    }

    public void setDirection(int direction) {
        this.direction = direction;
    }

    public String getOppUnit() {
        return oppUnit;
    }

    public void setOppUnit(String oppUnit) {
        this.oppUnit = oppUnit;
    }

    public String getOppAcctNumber() {
        return oppAcctNumber;
    }

    public void setOppAcctNumber(String oppAcctNumber) {
        this.oppAcctNumber = oppAcctNumber;
    }

    public String getOppBank() {
        return oppBank;
    }

    public void setOppBank(String oppBank) {
        this.oppBank = oppBank;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public BigDecimal getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(BigDecimal exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public DynamicObject getCurrency() {
        return currency;
    }

    public void setCurrency(DynamicObject currency) {
        this.currency = currency;
    }

    public List<JournalEntryInfo> getEntry() {
        return entry;
    }

    public void setEntry(List<JournalEntryInfo> entry) {
        this.entry = entry;
    }

    public Date getBizDate() {
        return bizDate;
    }

    public void setBizDate(Date bizDate) {
        this.bizDate = bizDate;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public DynamicObject getSettlementType() {
        return settlementType;
    }

    public void setSettlementType(DynamicObject settlementType) {
        this.settlementType = settlementType;
    }

    public String getSettlementNumber() {
        return settlementNumber;
    }

    public void setSettlementNumber(String settlementNumber) {
        this.settlementNumber = settlementNumber;
    }

    public DynamicObject getCashier() {
        return cashier;
    }

    public void setCashier(DynamicObject cashier) {
        this.cashier = cashier;
    }

    public String getSourceBillType() {
        return sourceBillType;
    }

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public String getSourceBillNumber() {
        return sourceBillNumber;
    }

    public void setSourceBillNumber(String sourceBillNumber) {
        this.sourceBillNumber = sourceBillNumber;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public String getBankCheckFlag() {
        return bankCheckFlag;
    }

    public void setBankCheckFlag(String bankCheckFlag) {
        this.bankCheckFlag = bankCheckFlag;
    }

    public Object getBankCheckEntity() {
        return bankCheckEntity;
    }

    public void setBankCheckEntity(Object bankCheckEntity) {
        this.bankCheckEntity = bankCheckEntity;
    }

    public Date getPayDate() {
        return payDate;
    }

    public void setPayDate(Date payDate) {
        this.payDate = payDate;
    }

    public String getPaychannel() {
        return paychannel;
    }

    public void setPaychannel(String paychannel) {
        this.paychannel = paychannel;
    }

    public Date getTraceDate() {
        return traceDate;
    }

    public void setTraceDate(Date traceDate) {
        this.traceDate = traceDate;
    }

    public Date getPd() {
        return pd;
    }

    public void setPd(Date pd) {
        this.pd = pd;
    }

    public Date getAvd() {
        return avd;
    }

    public void setAvd(Date avd) {
        this.avd = avd;
    }

    public String getFeepayer() {
        return feepayer;
    }

    public void setFeepayer(String feepayer) {
        this.feepayer = feepayer;
    }

    public Date getPreparationdate() {
        return preparationdate;
    }

    public void setPreparationdate(Date preparationdate) {
        this.preparationdate = preparationdate;
    }
}
