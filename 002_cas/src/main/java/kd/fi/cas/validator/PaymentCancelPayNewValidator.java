/*
 * Checks that cancelling payment may also cancel the journals booked for pay bills. Bills without
 * an entrusting org are gathered by id, and JournalServiceAdapter checks all of them in one batch.
 * Each exception the adapter records for a bill id becomes that bill's error message.
 */
package kd.fi.cas.validator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.helper.CasHelper;

/**
 * 付款单取消付款的日记账校验：取消付款会取消无委托组织的付款单所登的日记账，
 * 这些日记账必须允许取消登账（如未与银行对账单勾对）。
 */
public class PaymentCancelPayNewValidator extends AbstractValidator {
    private final JournalServiceAdapter journalServiceAdapter;

    /**
     * The adapter is the operation's own, used only for the journal cancel-booking check.
     */
    public PaymentCancelPayNewValidator(JournalServiceAdapter journalServiceAdapter) {
        this.journalServiceAdapter = journalServiceAdapter;
    }

    @Override
    public void validate() {
        // Keyed by bill id, which is also how the adapter reports its errors.
        Map<Long, DynamicObject> bills = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject payBill = data.getDataEntity();
            // Bills of an entrusting org book no journal here, so none is cancelled for them.
            if (CasHelper.isEmpty(payBill.get("entrustorg"))) {
                bills.put(payBill.getLong("id"), payBill);
            }
        }
        // The adapter fills both maps. Only the errors are read here, and the journal ids go
        // unused.
        Map<Long, Exception> errorResult = new HashMap<>(16);
        Map<Long, List<Long>> journalIds = new HashMap<>(16);
        journalServiceAdapter.validateCancelBooks(bills, errorResult, journalIds);
        // Every bill is looked up again. Entrusted bills were never passed in, so they find no
        // error and pass.
        for (ExtendedDataEntity data : dataEntities) {
            Exception error = errorResult.get(data.getDataEntity().getLong("id"));
            if (error != null) {
                addErrorMessage(data, error.getMessage());
            }
        }
    }
}
