/*
 * Handles the "receipt" operation from the transfer apply bill list by collecting the payment bill
 * numbers from the entry rows of every selected bill. It then loads the matching cas_paybill
 * records and passes their ids to HandLinkBillHelper, then passes records, ids and that helper's
 * result to PayApplyHelper.payApplyReceipt along with the operation result and view. Each step is
 * logged through the class logger. It throws a business error when the selected bills name no
 * payment bill or none of the named payment bills can be loaded.
 */
package kd.fi.cas.formplugin.transferapply;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.opservice.helper.HandLinkBillHelper;
import kd.fi.cas.helper.PayApplyHelper;
import kd.fi.cas.util.EmptyUtil;

public class TransferApplyReceiptListPlugin extends AbstractListPlugin {
    /**
     * Shared by every instance of the list plugin; used only by the receipt branch for progress
     * messages.
     */
    private static Log logger = LogFactory.getLog(TransferApplyReceiptListPlugin.class);


    /**
     * Adds nothing to the list filter; it only delegates to the base class.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        switch (operateKey) {
            case "receipt": {
                logger.info("-- 付款申请单联查电子回单开始 --");
                // "billlistap" must be the list control on this page, since the cast to BillList
                // fails for any other control type.
                BillList billList = (BillList) getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                List<String> payBillno = new ArrayList<String>(8);
                for (ListSelectedRow listRow : selectedRows) {
                    Object primaryKeyValue = listRow.getPrimaryKeyValue();
                    // Loads each selected bill in full, one query per selected row, because the
                    // list row itself only carries the primary key and not the entry rows.
                    DynamicObject transferApply = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "cas_transferapply");
                    DynamicObjectCollection dynamicObjectCollection = transferApply.getDynamicObjectCollection("cas_transferapply_entry");
                    // Numbers from all selected bills go into one list, so two bills each naming
                    // one payment bill produce a two-element list.
                    for (DynamicObject obj : dynamicObjectCollection) {
                        if (EmptyUtil.isNoEmpty(obj.getString("e_paybillno"))) {
                            payBillno.add(obj.getString("e_paybillno"));
                        }
                    }
                }
                // Thrown before querying when no selected bill has a non-empty payment bill
                // number, including when no rows are selected.
                if (payBillno.size() == 0) {
                    throw new KDBizException(new ErrorCode("cas.COMMON", "%s"),
                            ResManager.loadKDString("下游付款单未关联电子回单。", "PayApplyBillReceiptOp_0",
                                    "fi-cas-opplugin", new Object[0]));
                }
                QFilter qfilter = new QFilter("billno", "in", payBillno);
                DynamicObject[] payBills = BusinessDataServiceHelper.load("cas_paybill", "id,bankcheckflag,bankcheckflag_tag", new QFilter[]{qfilter});
                if (payBills != null && payBills.length != 0) {
                    // Sized to the loaded record count, since exactly one id is added per record.
                    List<Object> payBillIds = new ArrayList<Object>(payBills.length);
                    for (DynamicObject obj : payBills) {
                        payBillIds.add(obj.getPkValue());
                    }
                    // Only guards the log line; reaching this point already implies at least one
                    // selected row.
                    if (selectedRows.size() > 0) {
                        logger.info("选中付款单ID:" + payBillIds);
                    }
                    logger.info("获取付款单对应的交易明细ID");
                    // The returned set is logged and then passed straight to payApplyReceipt along
                    // with the same id array used to compute it.
                    Set<Long> isAllSet = HandLinkBillHelper.showBotpRtansDetails(payBillIds.toArray(), "cas_paybill");
                    logger.info("交易明细ID:" + isAllSet);
                    PayApplyHelper.payApplyReceipt(payBills, isAllSet, operationResult, this.getView(), payBillIds.toArray());
                } else {
                    throw new KDBizException(new ErrorCode("cas.COMMON", "%s"),
                            ResManager.loadKDString("下游付款单未关联电子回单。", "PayApplyBillReceiptOp_0",
                                    "fi-cas-opplugin", new Object[0]));
                }
                break;
            }
            // Other list operations need no extra handling after the base class has run.
            default:
                break;
        }
    }


}
