package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.ai.DapVoucherUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The accounting vouchers (gl_voucher) of cash bills: whether a bill has one, whether vouchers
 * are posted (ispost), and their reversal by red vouchers.
 */
public class VoucherBookHelper {

    private static final String VOUCHER = "gl_voucher";

    private VoucherBookHelper() {
    }

    /** Whether vouchers have been generated for the bill. */
    public static boolean checkVoucherExist(Object billPk, String entity) {
        return !DapVoucherUtil.getBuildVch(Collections.singleton(billPk), entity).isEmpty();
    }

    /** Whether every one of the vouchers is posted. */
    public static boolean checkVoucherIsPost(Set<Long> voucherIds) {
        return !QueryServiceHelper.exists(VOUCHER,
                new QFilter[]{new QFilter("id", "in", voucherIds), new QFilter("ispost", "=", false)});
    }

    /**
     * Reverses each voucher with a red voucher: a copy whose amounts (header and rows) are
     * negated, which names the voucher it reverses (reversedvoucher) instead of the source bill,
     * and is not posted. When voucherOp names an operation (such as submit or audit), the red
     * vouchers then go through it, and its failure is raised. Returns the ids of the red vouchers.
     */
    public static List<Long> reverseVoucher(Set<Long> voucherIds, Object voucherOp) {
        List<Long> reverseIds = new ArrayList<>();
        if (voucherIds == null || voucherIds.isEmpty()) {
            return reverseIds;
        }
        DynamicObject[] vouchers = BusinessDataServiceHelper.load(VOUCHER, "*", new QFilter[]{new QFilter("id", "in", voucherIds)});
        List<DynamicObject> reverses = new ArrayList<>(vouchers.length);
        for (DynamicObject voucher : vouchers) {
            DynamicObject reverse = BusinessDataServiceHelper.newDynamicObject(VOUCHER);
            copyNegated(voucher, reverse);
            reverse.set("sourcebilltype", null);
            reverse.set("sourcebill", null);
            reverse.set("ispost", false);
            reverse.set("reversedvoucher", voucher.getPkValue());
            reverses.add(reverse);
        }
        DynamicObject[] saved = reverses.toArray(new DynamicObject[0]);
        SaveServiceHelper.save(saved);
        for (DynamicObject reverse : saved) {
            reverseIds.add(reverse.getLong("id"));
        }
        String op = voucherOp == null ? "" : voucherOp.toString().trim();
        if (!op.isEmpty()) {
            OperationResult result = OperationServiceHelper.executeOperate(op, VOUCHER, reverseIds.toArray(), OperateOption.create());
            if (!result.isSuccess()) {
                throw new KDBizException(result.getMessage());
            }
        }
        return reverseIds;
    }

    private static void copyNegated(DynamicObject from, DynamicObject to) {
        for (Map.Entry<String, Object> e : from.getValues().entrySet()) {
            Object value = e.getValue();
            if ("id".equalsIgnoreCase(e.getKey())) {
                continue;
            }
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = to.getDynamicObjectCollection(e.getKey());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    copyNegated(row, rows.addNew());
                }
            } else {
                to.set(e.getKey(), value instanceof BigDecimal ? ((BigDecimal) value).negate() : value);
            }
        }
    }
}
