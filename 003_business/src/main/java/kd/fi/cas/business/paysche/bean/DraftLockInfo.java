package kd.fi.cas.business.paysche.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One request to the draft ledger for one bill: the bill that holds the locks (source), the bill
 * that takes them over on a change (target), the trade and operate type that its drafts default
 * to, the drafts with their amounts, and the drafts locked or released whole.
 */
public class DraftLockInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long sourceBillId;
    private String sourceBillType;
    private String bizBillNo;
    private Long targetBillId;
    private String targetBillType;
    private String billTrade;
    private String operateType;
    private List<DraftAmountLockSubInfo> lockSubInfoList = new ArrayList<>();
    private List<Long> releaseBillIdList = new ArrayList<>();
    private List<Long> lockBillIdList = new ArrayList<>();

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

    public Long getTargetBillId() {
        return targetBillId;
    }

    public void setTargetBillId(Long targetBillId) {
        this.targetBillId = targetBillId;
    }

    public String getTargetBillType() {
        return targetBillType;
    }

    public void setTargetBillType(String targetBillType) {
        this.targetBillType = targetBillType;
    }

    public String getBillTrade() {
        return billTrade;
    }

    public void setBillTrade(String billTrade) {
        this.billTrade = billTrade;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public List<DraftAmountLockSubInfo> getLockSubInfoList() {
        return lockSubInfoList;
    }

    public List<Long> getReleaseBillIdList() {
        return releaseBillIdList;
    }

    public List<Long> getLockBillIdList() {
        return lockBillIdList;
    }
}
