// Stand-in for the platform: the finance-sharing application's check before a payment bill's save writes back to a payment request bill.
package kd.bos.stub.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

/**
 * A request is one map per payment bill entry: {operate, sourceentity, sourcepk, sourceentrypk,
 * amount, targetpk, targetentrypk}. A source entry's amount is the "amount" of the row of its
 * source bill's "entry", when the store has that bill; the entries of one payment bill may take
 * no more of it than the other stored payment bills' entries (e_actamt by e_sourcebillentryid)
 * have left. The answer is "" when all fit, else one line per source entry that does not.
 */
public final class GLPayBillWriteBackService {
    private GLPayBillWriteBackService() {
    }

    public static String checkPayBill(List<Map<String, Object>> params) {
        Map<Long, BigDecimal> asked = new LinkedHashMap<>();
        Map<Long, Map<String, Object>> first = new LinkedHashMap<>();
        for (Map<String, Object> p : params) {
            Long entryPk = Store.toId(p.get("sourceentrypk"));
            BigDecimal amount = p.get("amount") == null ? BigDecimal.ZERO : (BigDecimal) p.get("amount");
            asked.merge(entryPk, amount, BigDecimal::add);
            first.putIfAbsent(entryPk, p);
        }
        List<String> errors = new ArrayList<>();
        asked.forEach((entryPk, amount) -> {
            Map<String, Object> p = first.get(entryPk);
            DynamicObject source = Store.get().loadById((String) p.get("sourceentity"), p.get("sourcepk"));
            if (source == null) {
                return;
            }
            DynamicObject row = source.getDynamicObjectCollection("entry").stream()
                    .filter(r -> entryPk.equals(Store.toId(r.getPkValue()))).findFirst().orElse(null);
            if (row == null) {
                errors.add("source entry " + entryPk + " does not exist");
                return;
            }
            BigDecimal left = row.getBigDecimal("amount").subtract(takenByOthers(entryPk, p.get("targetpk")));
            if (amount.compareTo(left) > 0) {
                errors.add("source entry " + entryPk + ": " + amount.toPlainString() + " exceeds the " + left.toPlainString() + " left");
            }
        });
        return String.join("\n", errors);
    }

    private static BigDecimal takenByOthers(Long entryPk, Object targetPk) {
        BigDecimal taken = BigDecimal.ZERO;
        for (DynamicObject bill : Store.get().load("cas_paybill", new QFilter[]{
                new QFilter("entry.e_sourcebillentryid", "=", entryPk), new QFilter("id", "!=", targetPk)}, null)) {
            for (DynamicObject e : bill.getDynamicObjectCollection("entry")) {
                if (entryPk.equals(e.getLong("e_sourcebillentryid"))) {
                    taken = taken.add(e.getBigDecimal("e_actamt"));
                }
            }
        }
        return taken;
    }
}
