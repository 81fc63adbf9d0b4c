package kd.fi.cas.business.paysche.bean;

/**
 * One draft of one bill as the draft lock service takes it (a JSON list of these): the bill that
 * holds the lock, with the draft, the amount and the trade of its {@link DraftAmountLockSubInfo}.
 */
public class DraftAmountLockInfo extends DraftAmountLockSubInfo {
    private static final long serialVersionUID = 1L;
    private Long sourceBillId;
    private String sourceBillType;
    private String bizBillNo;

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public String getSourceBillType() {
        return sourceBillType;
    }

    public void setSourceBillType(String sourceBillType) {
        this.sourceBillType = sourceBillType;
    }

    public String getBizBillNo() {
        return bizBillNo;
    }

    public void setBizBillNo(String bizBillNo) {
        this.bizBillNo = bizBillNo;
    }
}
