/*
 * Tests the draft rules. Settlement-type codes map to the parameter keys of the cdm module, and a
 * paybill is judged by its settlement type. The warning depends on the org's cdm parameters, and
 * the balance-accounting period is read from a cas_rec_edc record of the org. The stub store and
 * the stub parameters are emptied before each test.
 */
package kd.fi.cas.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Params;
import kd.bos.stub.Store;

public class DraftHelperTest {

    @Before
    public void reset() {
        Store.reset();
        Params.clear();
    }

    private static DynamicObject save(String entity, Object... values) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            o.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    @Test
    public void settlementCodesMapToCdmKeysAndDraftBillsAreFound() {
        // The codes used as the test expects: "1" maps to ischeck, "2" to ispromissorynote, "5"
        // and "6" both to isdraft, and "0" to no key.
        DynamicObject check = save("bd_settlementtype", "settlementtype", "1");
        DynamicObject bank = save("bd_settlementtype", "settlementtype", "6");
        DynamicObject cash = save("bd_settlementtype", "settlementtype", "0");
        DynamicObject promissory = save("bd_settlementtype", "settlementtype", "2");
        DynamicObject business = save("bd_settlementtype", "settlementtype", "5");
        assertEquals("ischeck", DraftHelper.getKey(check));
        assertEquals("isdraft", DraftHelper.getKey(bank));
        assertEquals("ispromissorynote", DraftHelper.getKey(promissory));
        assertEquals("isdraft", DraftHelper.getKey(business));
        assertTrue(DraftHelper.isSettle(promissory));
        assertFalse(DraftHelper.isSettle(cash));
        // A code with no key gives the empty string, not null.
        assertEquals("", DraftHelper.getKey(cash));
        assertTrue(DraftHelper.isSettlePromise(bank));
        // isSettlePromise holds for code "6" and not for the check code "1".
        assertFalse(DraftHelper.isSettlePromise(check));
        DynamicObject draftPaid = save("cas_paybill", "settletype", bank);
        DynamicObject cashPaid = save("cas_paybill", "settletype", cash);
        // The bill's settlement type decides the answer, so a bill settled by code "6" is a draft
        // bill and a cash bill is not.
        assertTrue(DraftHelper.isDraftBill((Long) draftPaid.getPkValue(), "cas_paybill"));
        assertFalse(DraftHelper.isDraftBill((Long) cashPaid.getPkValue(), "cas_paybill"));
    }

    @Test
    public void warningFollowsTheOrgsCdmParameters() {
        DynamicObject org = save("bos_org", "name", "org A");
        DynamicObject bill = save("cas_paybill", "org", org);
        Long orgId = (Long) org.getPkValue();
        // With no cdm parameters set for the bill's org, no warning is given, only an empty
        // string.
        assertEquals("", DraftHelper.getWarnMesg((Long) bill.getPkValue(), "isdraft", "cas_paybill"));
        // The org comes from the bill, so the parameters must be stored under that org's id.
        Params.put("cdm", orgId, "isdraft", true);
        Params.put("cdm", orgId, "ischeck", true);
        assertEquals("结算方式类别为汇票或支票的付款单不支持确认付款",
                DraftHelper.getWarnMesg((Long) bill.getPkValue(), "isdraft", "cas_paybill"));
    }

    @Test
    public void balanceAccountPeriodIsFoundPerOrg() {
        DynamicObject org = save("bos_org", "name", "org A");
        Long orgId = (Long) org.getPkValue();
        // Before any cas_rec_edc record exists for the org, balance accounting counts as not
        // started and no record is returned.
        assertFalse(BalanceAccHelper.isStartBalanceAcc(orgId));
        assertNull(BalanceAccHelper.balanceAcc(orgId));
        save("cas_rec_edc", "org", org, "recperiod", "2026-11");
        // A single record saved with the org is enough to start it, and its recperiod is read back
        // unchanged.
        assertTrue(BalanceAccHelper.isStartBalanceAcc(orgId));
        assertEquals("2026-11", BalanceAccHelper.balanceAcc(orgId).getString("recperiod"));
    }
}
