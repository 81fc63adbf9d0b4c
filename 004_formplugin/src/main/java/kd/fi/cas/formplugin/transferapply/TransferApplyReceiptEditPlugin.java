/*
 * Handles the "receipt" and "receiptentry" operations on a transfer apply bill form after the
 * operation runs, by finding the payment bills named in the entry rows. The "receipt" branch
 * gathers the payment bill numbers from every entry row, and the "receiptentry" branch reads only
 * the current row. Each branch loads the matching cas_paybill records and hands them to
 * HandLinkBillHelper and then PayApplyHelper.payApplyReceipt together with the operation result
 * and view. Each branch throws the same business error when no payment bill number or record is
 * found.
 */
package kd.fi.cas.formplugin.transferapply;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.opservice.helper.HandLinkBillHelper;
import kd.fi.cas.helper.PayApplyHelper;
import kd.fi.cas.util.EmptyUtil;

public class TransferApplyReceiptEditPlugin extends AbstractBillPlugIn {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // Read from the bill already open in the form model, so unsaved edits to e_paybillno are
        // included.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        List<String> payBillno = new ArrayList<String>();
        List<Object> payBillIds = new ArrayList<Object>();
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("cas_transferapply_entry");
        // There is no default branch, so any other operation key leaves the form untouched after
        // the base handling.
        switch (operateKey) {
            case "receipt": {
                for (DynamicObject obj : dynamicObjectCollection) {
                    // Rows with an empty payment bill number are skipped, so a bill with three
                    // rows where one is blank yields two numbers.
                    if (EmptyUtil.isNoEmpty(obj.getString("e_paybillno"))) {
                        payBillno.add(obj.getString("e_paybillno"));
                    }
                }
                // Fails before any query when no row names a payment bill, because an "in" filter
                // with an empty list has nothing to match.
                if (payBillno.size() == 0) {
                    throw new KDBizException(new ErrorCode("cas.COMMON", "%s"), ResManager.loadKDString("下游付款单未关联电子回单。", "PayApplyBillReceiptOp_0", "fi-cas-opplugin", new Object[0]));
                }
                QFilter qfilter = new QFilter("billno", "in", payBillno);
                // Only id and the two bankcheckflag fields are loaded, which is all the receipt
                // helper is given from each record; a number repeated in several rows still
                // matches its record once.
                DynamicObject[] payBills = BusinessDataServiceHelper.load("cas_paybill", "id,bankcheckflag,bankcheckflag_tag", new QFilter[]{qfilter});
                if (payBills != null && payBills.length != 0) {
                    for (DynamicObject obj : payBills) {
                        payBillIds.add(obj.getPkValue());
                    }
                    // The set computed here from all loaded ids is passed on with the same id
                    // array, so both arguments describe the same payment bills.
                    Set<Long> isAllSet = HandLinkBillHelper.showBotpRtansDetails(payBillIds.toArray(), "cas_paybill");
                    PayApplyHelper.payApplyReceipt(payBills, isAllSet, operationResult, this.getView(), payBillIds.toArray());
                } else {
                    throw new KDBizException(new ErrorCode("cas.COMMON", "%s"), ResManager.loadKDString("下游付款单未关联电子回单。", "PayApplyBillReceiptOp_0", "fi-cas-opplugin", new Object[0]));
                }
                break;
            }
            case "receiptentry": {
                // The row comes from the entry grid's current selection rather than from looping,
                // so only one payment bill is considered.
                int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("cas_transferapply_entry");
                if(EmptyUtil.isEmpty(this.getModel().getValue("e_paybillno", entryCurrentRowIndex))){
                    throw new KDBizException(new ErrorCode("cas.COMMON", "%s"),
                            ResManager.loadKDString("下游付款单未关联电子回单。", "PayApplyBillReceiptOp_0", "fi-cas-opplugin", new Object[0]));
                }
                // Read again after the emptiness check; the check above guarantees a non-empty
                // value here.
                String entryPayBillno = (String) this.getModel().getValue("e_paybillno",entryCurrentRowIndex);
                QFilter entryFilter = new QFilter("billno", "=", entryPayBillno);
                DynamicObject[] entryPayBills = BusinessDataServiceHelper.load("cas_paybill", "id,bankcheckflag,bankcheckflag_tag", new QFilter[]{entryFilter});
                if (entryPayBills != null && entryPayBills.length != 0) {
                    // Only the first loaded record is passed to the helper and used for the id
                    // array, while the full array is still passed as the bills argument.
                    Set<Long> entryIsAllSet = HandLinkBillHelper.showBotpRtansDetails(entryPayBills[0], "cas_paybill");
                    PayApplyHelper.payApplyReceipt(entryPayBills, entryIsAllSet, operationResult, this.getView(), new Object[]{entryPayBills[0].getPkValue()});
                } else {
                    throw new KDBizException(new ErrorCode("cas.COMMON", "%s"), ResManager.loadKDString("下游付款单未关联电子回单。", "PayApplyBillReceiptOp_0", "fi-cas-opplugin", new Object[0]));
                }
                break;
            }
        }
    }
}
