/*
 * Tests the cash helpers against in-memory stubs. Each test saves records through the service
 * helpers and then checks what a helper answers: per-org parameters, the current period and the
 * period order, settle records found on either side, and the red voucher that a reversal creates.
 * The ids used in the assertions come from the saved objects, so the tests depend on save
 * assigning a primary key to each one.
 */
package kd.fi.cas.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Params;
import kd.bos.stub.Store;
import kd.fi.cas.util.DateUtils;

public class CasHelpersTest {

    /**
     * Empties the stub store and the stub parameters before each test, so that records and
     * parameters from an earlier test do not change the answers.
     */
    @Before
    public void reset() {
        Store.reset();
        Params.clear();
    }

    /**
     * The values come in name-then-value pairs; an odd count would read past the end of the array.
     * Saving assigns the primary key that id() later reads.
     */
    private static DynamicObject save(String entity, Object... values) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            o.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    private static long id(DynamicObject o) {
        // The cast assumes the stub gives each saved object a Long key.
        return (Long) o.getPkValue();
    }

    @Test
    public void parametersAreReadPerOrg() {
        long a = id(save("bos_org")), b = id(save("bos_org"));
        // Org 0 holds the default. Org a has no journalmode of its own, yet it is expected to
        // count as bill-book, so the helper is expected to fall back to org 0's value.
        Params.put("cas", 0L, "journalmode", "bill");
        Params.put("cas", b, "journalmode", "manual");
        Params.put("cas", a, "cs116", "3");
        Params.put("cas", a, "cs1046", ",3,1,");
        Params.put("cas", b, "cs1046", "1,3");
        assertTrue(SystemParameterHelper.isBillBookJournal(a));
        assertTrue(SystemParameterHelper.isManualJournal(b));
        assertFalse(SystemParameterHelper.isBillBookJournal(b));
        assertEquals(3, SystemParameterHelper.getParameterInteger(a, "cs116"));
        // Org b has no cs116, and the integer read gives 0 for it instead of failing.
        assertEquals(0, SystemParameterHelper.getParameterInteger(b, "cs116"));
        // ",3,1," and "1,3" must come out as the same string, so the stray commas and the order of
        // the choices are expected not to matter.
        assertEquals(PayBillListPlugnHelper.setParamToString(SystemParameterHelper.getParameterComboxs(a, "cs1046")),
                PayBillListPlugnHelper.setParamToString(SystemParameterHelper.getParameterComboxs(b, "cs1046")));
        // The result is keyed by the org id as text. An org without the parameter maps to null.
        Map<String, Object> cs116 = SystemParameterHelper.getSystemParamsByOrgIds(Arrays.asList(a, b), "cs116");
        assertEquals("3", cs116.get(String.valueOf(a)));
        assertNull(cs116.get(String.valueOf(b)));
        // Without a key, each org maps to all of its parameters; b's own "manual" wins over org
        // 0's "bill".
        assertEquals("manual", SystemParameterHelper.getSystemParamsByOrgIds(Arrays.asList(a, b)).get(String.valueOf(b)).get("journalmode"));
    }

    @Test
    public void currentPeriodAndPeriodOrderFollowTheOrgsInit() {
        DynamicObject type = save("bd_periodtype");
        DynamicObject jan = save("bd_period", "periodtype", type, "begindate", DateUtils.stringToDate("2024-01-01", "yyyy-MM-dd"),
                "enddate", DateUtils.stringToDate("2024-01-31", "yyyy-MM-dd"));
        DynamicObject feb = save("bd_period", "periodtype", type, "begindate", DateUtils.stringToDate("2024-02-01", "yyyy-MM-dd"),
                "enddate", DateUtils.stringToDate("2024-02-29", "yyyy-MM-dd"));
        DynamicObject org = save("bos_org"), other = save("bos_org");
        // Only this org has finished its initialisation; its current period is February.
        save("cas_cashmgtinit", "org", org, "isfinishinit", true, "periodtype", type, "startperiod", jan, "currentperiod", feb);
        save("cas_cashmgtinit", "org", other, "isfinishinit", false, "periodtype", type);

        assertEquals(id(feb), SystemStatusCtrolHelper.getCurrentPeriod(id(org)).getLong("id"));
        // The other org never finished initialising, so it has no current period, and the batch
        // check keeps only the first org.
        assertNull(SystemStatusCtrolHelper.getCurrentPeriod(id(other)));
        assertFalse(SystemStatusCtrolHelper.isInitEnable(id(other)));
        assertEquals(Collections.singletonList(id(org)),
                SystemStatusCtrolHelper.getBatchSystemStatusControl(new HashSet<>(Arrays.asList(id(org), id(other)))));
        DynamicObject period = PeriodHelper.getPeriodByDate(id(org), DateUtils.stringToDate("2024-02-10", "yyyy-MM-dd"));
        assertEquals(id(feb), period.getLong("id"));
        // Both periods share one period type; January starts before February, so it orders first,
        // and February has no next period.
        assertTrue(PeriodHelper.before(jan, period));
        assertEquals(id(feb), PeriodHelper.getNextPeriod(id(jan)).getLong("id"));
        assertNull(PeriodHelper.getNextPeriod(id(feb)));
    }

    @Test
    public void settleRecordsAreFoundOnTheMainAndAssistantSides() {
        // Bill 11 is found on the main side of this record, which also carries isvoucher "1".
        save("ap_settlerecord", "mainbillentity", "cas_paybill", "mainbillid", 11L, "isvoucher", "1");
        // In this record the paybill shows up only as bill 12 on an entry row, so it is found on
        // the assistant side.
        DynamicObject asst = BusinessDataServiceHelper.newDynamicObject("ap_settlerecord");
        asst.set("mainbillentity", "ap_finapbill");
        asst.set("mainbillid", 99L);
        DynamicObject row = asst.getDynamicObjectCollection("entry").addNew();
        row.set("billentity", "cas_paybill");
        row.set("billid", 12L);
        SaveServiceHelper.save(new DynamicObject[]{asst});
        Object[] bills = {11L, 12L, 13L};

        assertEquals(Collections.singletonList(11L), SettleRecordQueryHelperForCas.getBillIdsByMain("ap_settlerecord", "cas_paybill", bills, null));
        assertEquals(Collections.singletonList(12L), SettleRecordQueryHelperForCas.getBillIdsByAsst("ap_settlerecord", "cas_paybill", bills, null));
        assertEquals(Collections.singletonList(id(asst)), SettleRecordQueryHelperForCas.getSettleIdsByAsst("ap_settlerecord", "cas_paybill", new Object[]{12L}));
        // The extra filter is applied to the assistant-side records; the record holding bill 12
        // has no isvoucher "1", so the result is empty.
        assertTrue(SettleRecordQueryHelperForCas.getBillIdsByAsst("ap_settlerecord", "cas_paybill", bills, new QFilter("isvoucher", "=", "1")).isEmpty());
        assertFalse(SettleRecordQueryHelperForCas.isExistsSettlesByMain("ap_settlerecord", "cas_recbill", bills, null));
        // Bill 13 matches nothing. Each of the two records is returned once, one found through its
        // main side and one through its assistant side.
        assertEquals(2, SettleRecordQueryHelperForCas.getSettleRecords("ap_settlerecord", "id", "cas_paybill", bills, null).length);
    }

    @Test
    public void reversalMakesARedVoucherPerVoucher() {
        DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject("gl_voucher");
        voucher.set("sourcebilltype", "cas_paybill");
        voucher.set("sourcebill", 11L);
        voucher.set("ispost", true);
        // The voucher has one entry of local debit 100; the reversal is expected to carry -100 on
        // that entry.
        voucher.getDynamicObjectCollection("entries").addNew().set("debitlocal", new BigDecimal("100"));
        SaveServiceHelper.save(new DynamicObject[]{voucher});

        assertTrue(VoucherBookHelper.checkVoucherExist(11L, "cas_paybill"));
        assertTrue(VoucherBookHelper.checkVoucherIsPost(Collections.singleton(id(voucher))));
        List<Long> red = VoucherBookHelper.reverseVoucher(Collections.singleton(id(voucher)), null);
        assertEquals(1, red.size());
        DynamicObject reversal = BusinessDataServiceHelper.loadSingle(red.get(0), "gl_voucher");
        assertEquals(0, new BigDecimal("-100").compareTo(reversal.getDynamicObjectCollection("entries").get(0).getBigDecimal("debitlocal")));
        // The red voucher points back to the voucher it reverses.
        assertEquals(id(voucher), reversal.getLong("reversedvoucher"));
        // The red voucher starts unposted, even though the original is posted.
        assertFalse(VoucherBookHelper.checkVoucherIsPost(new HashSet<>(red)));
        // Asking which vouchers were built from bill 11 gives only the original voucher, not the
        // red one.
        assertEquals(Collections.singleton(id(voucher)), kd.bos.ext.fi.ai.DapVoucherUtil.getBuildVch(Collections.singleton(11L), "cas_paybill"));
    }
}
