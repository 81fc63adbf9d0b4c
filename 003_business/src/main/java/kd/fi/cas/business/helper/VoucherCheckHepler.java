package kd.fi.cas.business.helper;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Voucher check: compares a bill's amount (actpayamt of a pay bill, actrecamt of a receipt) with
 * the local debit of the vouchers built for it and keeps the outcome in cas_vouchercheck, one
 * record per bill (checkresult "1" when they agree, "0" when not, "2" when no voucher is built
 * yet). Cancelling the check removes the bill's record.
 */
public class VoucherCheckHepler {

    private static final String CHECK_ENTITY = "cas_vouchercheck";

    private VoucherCheckHepler() {
    }

    public static void batchDoVoucherCheck(List<DynamicObject> bills) {
        for (DynamicObject bill : bills) {
            doVoucherCheck(bill);
        }
    }

    public static void doVoucherCheck(DynamicObject bill) {
        doCancelCoucherCheck(bill);
        String entity = bill.getDataEntityType().getName();
        BigDecimal billAmount = bill.getBigDecimal("cas_paybill".equals(entity) ? "actpayamt" : "actrecamt");
        List<Long> voucherIds = new java.util.ArrayList<>(DapVoucherUtil.getBuildVch(Collections.singleton(bill.getPkValue()), entity));
        BigDecimal voucherAmount = BigDecimal.ZERO;
        for (DynamicObject voucher : QueryServiceHelper.query("gl_voucher", "debitlocamount", new QFilter[]{new QFilter("id", "in", voucherIds)})) {
            voucherAmount = voucherAmount.add(voucher.getBigDecimal("debitlocamount"));
        }
        DynamicObject check = BusinessDataServiceHelper.newDynamicObject(CHECK_ENTITY);
        check.set("billtype", entity);
        check.set("billid", bill.getPkValue());
        check.set("billno", bill.getString("billno"));
        check.set("billamount", billAmount);
        check.set("voucheramount", voucherAmount);
        check.set("checkresult", voucherIds.isEmpty() ? "2" : billAmount.compareTo(voucherAmount) == 0 ? "1" : "0");
        SaveServiceHelper.save(new DynamicObject[]{check});
    }

    public static void batchoCancelCoucherCheck(List<DynamicObject> bills) {
        for (DynamicObject bill : bills) {
            doCancelCoucherCheck(bill);
        }
    }

    public static void doCancelCoucherCheck(DynamicObject bill) {
        QFilter filter = new QFilter("billtype", "=", bill.getDataEntityType().getName())
                .and(new QFilter("billid", "=", bill.getPkValue()));
        DeleteServiceHelper.delete(CHECK_ENTITY, new QFilter[]{filter});
    }
}
