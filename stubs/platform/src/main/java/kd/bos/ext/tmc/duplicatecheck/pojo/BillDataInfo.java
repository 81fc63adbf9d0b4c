// Stand-in for the platform: one pushed amount of a target bill (row) against its source bill (row), under a rule.
package kd.bos.ext.tmc.duplicatecheck.pojo;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class BillDataInfo {
    private final DuplicateSetInfo setInfo;
    private final DynamicObject bill;
    private final Object sourceBillId;
    private final Object sourceEntryId;
    private final BigDecimal amount;

    public BillDataInfo(DuplicateSetInfo setInfo, DynamicObject bill, Object sourceBillId, Object sourceEntryId, BigDecimal amount) {
        this.setInfo = setInfo;
        this.bill = bill;
        this.sourceBillId = sourceBillId;
        this.sourceEntryId = sourceEntryId;
        this.amount = amount;
    }

    public DuplicateSetInfo getSetInfo() {
        return setInfo;
    }

    public DynamicObject getBill() {
        return bill;
    }

    public Object getSourceBillId() {
        return sourceBillId;
    }

    public Object getSourceEntryId() {
        return sourceEntryId;
    }

    public BigDecimal getAmount() {
        return amount;
    }
}
