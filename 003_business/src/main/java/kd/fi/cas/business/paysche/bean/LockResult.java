package kd.fi.cas.business.paysche.bean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * The draft lock service's answer for one bill: whether its drafts were locked, the ledger entry
 * of each draft (draft id to log id) and how much each draft's locked amount changed.
 */
public class LockResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long sourceBillId;
    private boolean success;
    private Map<Long, Long> billIdLogIdMap = new HashMap<>();
    private Map<Long, BigDecimal> billIdDiffAmountMap = new HashMap<>();

    public Long getSourceBillId() {
        return sourceBillId;
    }

    public void setSourceBillId(Long sourceBillId) {
        this.sourceBillId = sourceBillId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Map<Long, Long> getBillIdLogIdMap() {
        return billIdLogIdMap;
    }

    public void setBillIdLogIdMap(Map<Long, Long> billIdLogIdMap) {
        this.billIdLogIdMap = billIdLogIdMap;
    }

    public Map<Long, BigDecimal> getBillIdDiffAmountMap() {
        return billIdDiffAmountMap;
    }

    public void setBillIdDiffAmountMap(Map<Long, BigDecimal> billIdDiffAmountMap) {
        this.billIdDiffAmountMap = billIdDiffAmountMap;
    }
}
