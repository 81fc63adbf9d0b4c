/*
 * Appends a string to the static EVENTS list for each plug-in event the engine raises, with the
 * primary keys of the bills in that event, so tests can assert the order of events and which bills
 * reach each one. The validator it adds logs the bills handed to it. endOperationTransaction logs
 * the stored status and throws when the option holds variable fail, which makes the engine roll
 * back. Nothing here clears EVENTS; ValidatorOperationsTest clears it before each test.
 */
package kd.fi.cas.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Test plug-in registered after TransferApplySubmitValidator: records the events it gets; option "fail" makes the end fail. */
public class TraceOp extends AbstractOperationServicePlugIn {
    /**
     * Because the list is static, it keeps events from every operation run until a caller clears
     * it.
     */
    static final List<String> EVENTS = new ArrayList<>();

    /**
     * Each key is preceded by a space, so bill 5 gives " 5" and an empty array gives "". Callers
     * append the result directly to the event name.
     */
    private static String ids(DynamicObject[] entities) {
        StringBuilder s = new StringBuilder();
        for (DynamicObject o : entities) {
            s.append(' ').append(o.getPkValue());
        }
        return s.toString();
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        EVENTS.add("prepare");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        EVENTS.add("addValidators" + ids(e.getDataEntities()));
        // This validator logs the bills the engine passes it. In ValidatorOperationsTest it sees
        // only the bill that earlier validators let through.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                StringBuilder s = new StringBuilder("nextValidator");
                for (ExtendedDataEntity d : dataEntities) {
                    s.append(' ').append(d.getBillPkId());
                }
                EVENTS.add(s.toString());
            }
        });
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        EVENTS.add("before" + ids(e.getDataEntities()));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        EVENTS.add("begin" + ids(e.getDataEntities()));
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // The operation's own action has run: the stored bill is submitted by now.
        EVENTS.add("end status " + BusinessDataServiceHelper.loadSingle(e.getDataEntities()[0].getPkValue(), "cas_transferapply").getString("billstatus"));
        // The exception is thrown after the status has been written, and it is what causes the
        // rollback that the failure test checks.
        if (getOption().containsVariable("fail")) {
            throw new IllegalStateException("end failed");
        }
    }

    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        EVENTS.add("rollback" + ids(e.getDataEntitys()));
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        EVENTS.add("after" + ids(e.getDataEntities()));
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        EVENTS.add("return");
    }
}
