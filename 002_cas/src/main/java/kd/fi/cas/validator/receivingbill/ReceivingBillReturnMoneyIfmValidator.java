/*
 * Checks a receiving bill against the payment transaction handling bills picked in the first
 * entity's entry grid. The ids of the picked rows select ifm_transhandlebill records. Their
 * actpayamt total must cover the receiving bill's receivable total, and each record must have paid
 * status D. Both checks only add error messages to the first data entity, so both can be reported
 * together.
 */
package kd.fi.cas.validator.receivingbill;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ReceivingBillReturnMoneyIfmValidator extends AbstractValidator {

    private static final String SELECT_FIELDS = "id,entry.e_receivableamt";
    private static final String TRANS_HANDLE_SELECT_FIELDS = "id,actpayamt,paidstatus";

    @Override
    public void validate() {
        // The selected option is a JSON list of zero-based row indexes, which is why rows are
        // matched on seq minus one; for example [0,2] picks the rows with seq 1 and 3.
        List<Integer> seqList = (List<Integer>) SerializationUtils.fromJsonString(getOption().getVariableValue("selected"), List.class);
        final ExtendedDataEntity[] dataEntity = this.getDataEntities();
        final DynamicObjectCollection entryCol = dataEntity[0].getDataEntity().getDynamicObjectCollection("entryentity");
        String reBillId = getOption().getVariableValue("rebillid");
        List<Long> ids=entryCol.stream().filter(f->{
            return seqList.contains(f.getInt("seq") - 1);
        }).map(d->{
            return d.getLong("id");
        }).collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "=", Long.valueOf(reBillId));
        DynamicObjectCollection recBillCollection = QueryServiceHelper.query("cas_recbill", SELECT_FIELDS, qFilter.toArray());
        // The query returns one row per receivable entry of the bill named by rebillid, so summing
        // those rows gives the bill's receivable total.
        BigDecimal recAmtSum = recBillCollection.stream().map(o->{
            return o.getBigDecimal("entry.e_receivableamt");
        }).reduce(BigDecimal.ZERO,BigDecimal::add);
        //ids转QFilter
        QFilter idsFilter=new QFilter("id","in",ids);
        DynamicObjectCollection ifmTransHandleBill = QueryServiceHelper.query("ifm_transhandlebill", TRANS_HANDLE_SELECT_FIELDS, idsFilter.toArray());
        // With no matching handling bills this sum stays zero, so any positive receivable total
        // fails the check below.
        BigDecimal payAmtSum = ifmTransHandleBill.stream().map(o->{
            return o.getBigDecimal("actpayamt");
        }).reduce(BigDecimal.ZERO,BigDecimal::add);
        // Equal totals pass; receivable 150 against paid 120 is an error, but 150 against 150 is
        // not.
        if(recAmtSum.compareTo(payAmtSum)>0){
            this.addErrorMessage(dataEntity[0], ResManager.loadKDString("收款单应收金额超过所选付款交易处理单应付金额，请修改后再操作。", "ReceivingBillReturnMoneyIfmValidator_0", "fi-cas-formplugin", new Object[0]));
        }
        // A single record with any status other than D, including a null status, triggers the
        // error.
        boolean isNoPay = ifmTransHandleBill.stream().anyMatch(i->{
            String paidstatus = i.getString("paidstatus");
            return !"D".equals(paidstatus);
        });
        if (isNoPay) {
            this.addErrorMessage(dataEntity[0], ResManager.loadKDString("所选付款交易处理单付款状态不等于已付款，请修改后再操作。", "ReceivingBillReturnMoneyIfmValidator_1", "fi-cas-formplugin", new Object[0]));
        }
    }
}
