package kd.fi.cas.business.helper;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;

/**
 * Over-receipt control of the core bills (sales orders, contracts) that receipt and claim entries
 * name (e_corebilltype, e_corebillentryid): cas_recoveramount keeps per core bill entry the amount
 * that may be received (amount, 0 = no limit) and the amount received so far (recamount).
 */
public class RecBillOverAmountHelper {

    private static final String LEDGER = "cas_recoveramount";

    private RecBillOverAmountHelper() {
    }

    /**
     * Adds the bill's actual amounts per core bill entry to the received amounts (RECEIVE,
     * SUBMITVALIDATE) or takes them off (CANCELRECEIVE, REFUND). With isValidate nothing is written;
     * otherwise the new received amounts are saved. Either way a KDBizException names every entry
     * that would be received beyond its amount. Returns the new received amount per core bill
     * entry id.
     */
    public static Map<Long, BigDecimal> getWriteBackVad(DynamicObject bill, WriteBackOperateEnum operate, boolean isValidate) {
        boolean add = operate != WriteBackOperateEnum.CANCELRECEIVE && operate != WriteBackOperateEnum.REFUND;
        String entryKey = bill.getDataEntityType().getName().equals("cas_claimbill") ? "entryentity" : "entry";
        Map<String, BigDecimal> deltas = new LinkedHashMap<>();
        for (DynamicObject entry : bill.getDynamicObjectCollection(entryKey)) {
            long coreEntryId = entry.getLong("e_corebillentryid");
            if (coreEntryId == 0L) {
                continue;
            }
            BigDecimal amount = add ? entry.getBigDecimal("e_actamt") : entry.getBigDecimal("e_actamt").negate();
            deltas.merge(entry.getString("e_corebilltype") + "|" + coreEntryId, amount, BigDecimal::add);
        }
        Map<Long, BigDecimal> received = new LinkedHashMap<>();
        StringJoiner over = new StringJoiner("; ");
        DynamicObject[] changed = new DynamicObject[deltas.size()];
        int i = 0;
        for (Map.Entry<String, BigDecimal> delta : deltas.entrySet()) {
            String[] key = delta.getKey().split("\\|");
            long coreEntryId = Long.parseLong(key[1]);
            DynamicObject ledger = BusinessDataServiceHelper.loadSingle(LEDGER, "corebilltype,corebillentryid,amount,recamount",
                    new QFilter[]{new QFilter("corebilltype", "=", key[0]), new QFilter("corebillentryid", "=", coreEntryId)});
            if (ledger == null) {
                ledger = BusinessDataServiceHelper.newDynamicObject(LEDGER);
                ledger.set("corebilltype", key[0]);
                ledger.set("corebillentryid", coreEntryId);
                ledger.set("amount", BigDecimal.ZERO);
                ledger.set("recamount", BigDecimal.ZERO);
            }
            BigDecimal newReceived = ledger.getBigDecimal("recamount").add(delta.getValue());
            BigDecimal limit = ledger.getBigDecimal("amount");
            if (add && limit.signum() > 0 && newReceived.compareTo(limit) > 0) {
                over.add(String.format(ResManager.loadKDString("核心单据分录%1$s可收款金额%2$s，累计收款将达%3$s", "RecBillOverAmountHelper_1",
                        "fi-cas-business"), coreEntryId, limit.toPlainString(), newReceived.toPlainString()));
            }
            ledger.set("recamount", newReceived);
            received.put(coreEntryId, newReceived);
            changed[i++] = ledger;
        }
        if (over.length() > 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s：超额收款，%2$s", "RecBillOverAmountHelper_0",
                    "fi-cas-business"), bill.getString("billno"), over));
        }
        if (!isValidate && changed.length > 0) {
            SaveServiceHelper.save(changed);
        }
        return received;
    }
}
