package kd.fi.cas.business.opservice.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Counterparty rules for bills made from bank transaction details (cas_recpayrule): a rule of the
 * bill's org and kind ("pay" or "rec") matches when its oppunit is the bill's counterparty name
 * (payeename of a pay bill, payername of a receipt); the first by priority gives the counterparty
 * type and, when the rule fixes one, the counterparty.
 */
public class RecPayRuleHelper {

    private RecPayRuleHelper() {
    }

    /** e_payeetype and e_recer of the matching rule; empty when no rule matches. */
    public static Map<String, Object> getInfoByMatchRule(DynamicObject bill, String type) {
        Map<String, Object> info = new HashMap<>(2);
        String name = bill.getString("pay".equals(type) ? "payeename" : "payername");
        DynamicObject org = bill.getDynamicObject("org");
        if (name.isEmpty() || org == null) {
            return info;
        }
        QFilter filter = new QFilter("org", "=", org.getLong("id")).and(new QFilter("biztype", "=", type))
                .and(new QFilter("enable", "=", "1")).and(new QFilter("oppunit", "=", name));
        DynamicObject rule = QueryServiceHelper.query("cas_recpayrule", "asstacttype,asstact", new QFilter[]{filter}, "priority", 1)
                .stream().findFirst().orElse(null);
        if (rule != null) {
            info.put("e_payeetype", rule.getString("asstacttype"));
            info.put("e_recer", rule.getLong("asstact") == 0L ? null : rule.getLong("asstact"));
        }
        return info;
    }
}
