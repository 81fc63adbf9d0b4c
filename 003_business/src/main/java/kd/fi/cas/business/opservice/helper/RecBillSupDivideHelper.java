/*
 * Splits a receipt into draft receipts for the other settlement orgs named on its entries.
 * recBillRecOpDoDivideOp first leaves out bills with no org or with a partial-receivable receiving
 * type. It then stops if a divided receipt already exists and groups the foreign-org entries by
 * settle org. For each group it saves a copy of the bill that holds only those entries, followed
 * by a BOTP link from the original. Nothing here changes or saves the original receipt.
 */
package kd.fi.cas.business.opservice.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.CasBotpHelper;

/**
 * Division of a receipt among the orgs it was received for. Entries settled by another org
 * (e_settleorg) go, per org, to a receipt of that org in draft, linked to the original as its
 * target; done once per receipt. Receipts of a partial-receivable type are not divided: their
 * other orgs' shares become other payables instead.
 */
public class RecBillSupDivideHelper {

    private RecBillSupDivideHelper() {
    }

    public static void recBillRecOpDoDivideOp(DynamicObject recBill) {
        DynamicObject org = recBill.getDynamicObject("org");
        DynamicObject receivingType = recBill.getDynamicObject("receivingtype");
        // && binds tighter than ||, so this returns when the org is missing, or when a receiving
        // type is set and its ispartreceivable flag is true; a bill with no receiving type is
        // divided.
        if (org == null || receivingType != null && BusinessDataServiceHelper.loadSingle(receivingType.getPkValue(),
                "cas_receivingbilltype", "ispartreceivable").getBoolean("ispartreceivable")) {
            return;
        }
        // Once guard: any receipt sourced from this one under a different org means division
        // already ran, and even a single existing share blocks every other org.
        QFilter divided = new QFilter("sourcebilltype", "=", "cas_recbill").and(new QFilter("sourcebillid", "=", recBill.getString("id")))
                .and(new QFilter("org", "!=", org.getLong("id")));
        if (QueryServiceHelper.exists("cas_recbill", new QFilter[]{divided})) {
            return;
        }
        Map<Long, List<DynamicObject>> byOrg = new LinkedHashMap<>();
        for (DynamicObject entry : recBill.getDynamicObjectCollection("entry")) {
            DynamicObject settleOrg = entry.getDynamicObject("e_settleorg");
            // Entries with no settle org or with the bill's own org produce no share.
            if (settleOrg != null && settleOrg.getLong("id") != org.getLong("id")) {
                byOrg.computeIfAbsent(settleOrg.getLong("id"), k -> new ArrayList<>()).add(entry);
            }
        }
        for (Map.Entry<Long, List<DynamicObject>> share : byOrg.entrySet()) {
            // Each share starts from a copy of the whole bill; the org, status, source and entries
            // are then overridden.
            DynamicObject divide = (DynamicObject) OrmUtils.clone(recBill, recBill.getDataEntityType(), true, true);
            divide.set("org", share.getValue().get(0).getDynamicObject("e_settleorg"));
            divide.set("billstatus", BillStatusEnum.SAVE.getValue());
            divide.set("sourcebilltype", "cas_recbill");
            divide.set("sourcebillid", recBill.getString("id"));
            DynamicObjectCollection entries = divide.getDynamicObjectCollection("entry");
            entries.clear();
            // The share's actrecamt is the sum of its entries, for example entries of 300 and 200
            // for org B give 500.
            BigDecimal amount = BigDecimal.ZERO;
            for (DynamicObject entry : share.getValue()) {
                DynamicObject copy = (DynamicObject) OrmUtils.clone(entry, entry.getDynamicObjectType(), true, true);
                entries.add(copy);
                amount = amount.add(entry.getBigDecimal("e_actamt"));
            }
            divide.set("actrecamt", amount);
            // Saved before the link is written, so that divide carries the id the relation needs;
            // each share is saved separately.
            SaveServiceHelper.save(new DynamicObject[]{divide});
            CasBotpHelper.saveRelation("cas_recbill", recBill.getLong("id"), "cas_recbill", divide.getLong("id"));
        }
    }
}
