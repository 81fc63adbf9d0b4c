/*
 * Checks receipt bills before the receive operation in two passes. Each bill first goes through
 * the receive service's own check; a failure becomes that bill's error and the bill goes no
 * further. Bills that pass and need a journal are gathered and checked in one batch by the adapter
 * passed in. The adapter reports failures by bill id, and a second loop matches them back to their
 * entities.
 */
package kd.fi.cas.validator.recchg;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.fi.cas.business.helper.RecBillHepler;
import kd.fi.cas.business.journal.JournalServiceAdapter;
import kd.fi.cas.business.journal.RecBillBookJournalBuilder;
import kd.fi.cas.business.opservice.IOpService;
import kd.fi.cas.business.opservice.factory.RecBillFactory;

/**
 * 收款单确认收款校验：收款服务的单据校验（只有已审核的收款单可以收款），
 * 需要登日记账的收款单再通过登账校验，其日记账由确认收款操作的同一日记账适配器登账（bookBatch）。
 */
public class RecBillRecValidator extends AbstractValidator {
    private final JournalServiceAdapter journalServiceAdapter;
    private final IOpService service = RecBillFactory.getRecService();

    /**
     * The adapter is the operation's own: the journal lines prepared here are the ones its
     * bookBatch writes.
     */
    public RecBillRecValidator(JournalServiceAdapter journalServiceAdapter) {
        this.journalServiceAdapter = journalServiceAdapter;
    }

    @Override
    public void validate() {
        // Holds only bills that passed the service check and need booking, so a bill already
        // rejected is never checked for booking.
        DynamicObjectCollection bookBills = new DynamicObjectCollection();
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject recBill = data.getDataEntity();
            try {
                service.validate(recBill);
            } catch (KDBizException e) {
                addErrorMessage(data, e.getMessage());
                // Skips the booking check for a bill that already failed, so the bill keeps the
                // single message from the service.
                continue;
            }
            // Receipts into a virtual account, without an account or by promissory settlement
            // book no journal.
            if (RecBillHepler.isNeedBook(recBill)) {
                bookBills.add(recBill);
            }
        }
        // The adapter fills this map keyed by bill id; a bill with no entry passed the booking
        // check.
        Map<Long, Exception> errorResult = new HashMap<>(16);
        journalServiceAdapter.validateBookBatch(new RecBillBookJournalBuilder(), bookBills, errorResult);
        for (ExtendedDataEntity data : dataEntities) {
            // The entities are matched by their "id" field, the same key the adapter uses in the
            // map.
            Exception error = errorResult.get(data.getDataEntity().getLong("id"));
            if (error != null) {
                addErrorMessage(data, error.getMessage());
            }
        }
    }
}
