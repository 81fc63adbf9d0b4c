/*
 * Carries one fund-flow row of a JournalInfo line; saving the line turns each row into a row of
 * the journal record's entry collection, taking org, currency and opposite party from the parent
 * line.
 */
package kd.fi.cas.business.journal;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One entry row of a journal line: amount and local amount by fund flow item.
 */
public class JournalEntryInfo {
    private BigDecimal amount;
    private BigDecimal localAmount;
    /**
     * Written as e_fundflowitem, next to e_amount and e_localamount.
     */
    private DynamicObject fundFlowItem;

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getLocalAmount() {
        return localAmount;
    }

    public void setLocalAmount(BigDecimal localAmount) {
        this.localAmount = localAmount;
    }

    public DynamicObject getFundFlowItem() {
        return fundFlowItem;
    }

    public void setFundFlowItem(DynamicObject fundFlowItem) {
        this.fundFlowItem = fundFlowItem;
    }
}
