/*
 * Checks RecDraftHelper.fillDraft and getDraftFilter in one scenario: a registered receivable
 * draft D-001 of 300 and two receipts settled by draft number D-001 with the same payer name and
 * amount. fillDraft on the first receipt attaches the draft and records a lock log for the draft's
 * full amount. The filter built for the second receipt then leaves that draft out.
 */
package kd.fi.cas.business.helper;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Params;
import kd.bos.stub.Store;

/** A receipt settled by a draft gets the registered draft of its number, locked for it, and no other receipt is offered that draft. */
public class RecDraftHelperTest {

    /**
     * Creates one object, fills it from alternating key/value pairs and saves it. Values must come
     * in pairs, otherwise values[i + 1] runs past the end of the array.
     */
    private static DynamicObject save(String entity, Object... values) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            o.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    @Test
    public void fillsLocksAndThenHidesTheDraft() {
        Store.reset();
        Params.clear();
        DynamicObject org = save("bos_org", "name", "总部");
        DynamicObject cur = save("bd_currency", "name", "人民币");
        DynamicObject settleType = save("bd_settlementtype", "settlementtype", "5");
        DynamicObject billType = save("cdm_billtype", "settlementtype", "5");
        // Params is cleared above, so these three org parameters are the only ones set for this
        // test.
        Params.put("cas", (Long) org.getPkValue(), "cs123", true);
        Params.put("cdm", (Long) org.getPkValue(), "isdraft", true);
        Params.put("cdm", (Long) org.getPkValue(), "noticeclaimallowstatus", "registered");
        BigDecimal amount = new BigDecimal("300");
        DynamicObject draft = save("cdm_receivablebill", "draftbillno", "D-001", "amount", amount, "company", org, "delivername", "客户甲",
                "draftbillstatus", "registered", "source", "cdm", "rptype", "receivebill", "isendorsepay", false, "currency", cur,
                "billstatus", "C", "draftbilltype", billType);
        // The draft's f7 record shares the draft's id and offers the whole 300 as available.
        save("cdm_payandrecdraft_f7", "id", draft.getPkValue(), "availableamount", amount);
        // Both receipts match the draft on number, payer name and amount, but only the first one
        // is filled.
        Object[] recs = new Object[2];
        for (int i = 0; i < 2; i++) {
            recs[i] = save("cas_recbill", "billno", "R-" + i, "org", org, "currency", cur, "settletype", settleType,
                    "payername", "客户甲", "settletnumber", "D-001", "actrecamt", amount).getPkValue();
        }

        List<DynamicObject> filled = RecDraftHelper.fillDraft(new Object[]{recs[0]}, true);

        assertEquals(1, filled.size());
        DynamicObject rec = BusinessDataServiceHelper.loadSingle(recs[0], "cas_recbill");
        assertEquals(draft.getPkValue(), rec.getDynamicObjectCollection("draftbill").get(0).get("fbasedataid_id"));
        // The receipt's logids field holds the lock log id as text, which is parsed back to a Long
        // to load the log.
        DynamicObject log = BusinessDataServiceHelper.loadSingle(Long.valueOf(rec.getString("logids")), "cdm_draftbill_log");
        assertEquals(0, amount.compareTo(log.getBigDecimal("dealamount")));
        // The first id list is empty, so the second receipt is offered only the ids passed in (7
        // here) and not D-001, which the first receipt now holds.
        assertEquals("(id in [] or (id in [7]))", RecDraftHelper.getDraftFilter(recs[1], Collections.singletonList(7L), null).toString());
    }
}
