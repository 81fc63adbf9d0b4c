package kd.fi.cas.business.paysche.bean;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One draft of a lock request: the draft, the amount the bill takes of it, the ledger entry it
 * already has (0 when none), the trade and its status, and the operate type (empty to lock,
 * "delete" to release, "complete"/"cancelcomplete" to mark the trade done or undone).
 */
public class DraftAmountLockSubInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long billId;
    private BigDecimal dealAmount;
    private Long billLogId;
    private String billTrade;
    private String billTradeStatus;
    private String operateType;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public BigDecimal getDealAmount() {
        return dealAmount;
    }

    public void setDealAmount(BigDecimal dealAmount) {
        this.dealAmount = dealAmount;
    }

    public Long getBillLogId() {
        return billLogId;
    }

    public void setBillLogId(Long billLogId) {
        this.billLogId = billLogId;
    }

    public String getBillTrade() {
        return billTrade;
    }

    public void setBillTrade(String billTrade) {
        this.billTrade = billTrade;
    }

    public String getBillTradeStatus() {
        return billTradeStatus;
    }

    public void setBillTradeStatus(String billTradeStatus) {
        this.billTradeStatus = billTradeStatus;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }
}
