/*
 * Checks the row counts and percentages that the skills named by DigitEmployeeInstanceFactory
 * codes return. Before each test the in-memory Store is emptied, and one real and one virtual bank
 * account are saved into it. Each test then adds pay or receipt entries with entry and reads the
 * rows by code with values.
 */
package kd.fi.cas.mservice.digit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Store;

public class DigitEmployeeSkillTest {
    private DynamicObject realAcct;
    private DynamicObject virtualAcct;

    @Before
    public void seed() {
        Store.reset();
        realAcct = save(BusinessDataServiceHelper.newDynamicObject("bd_accountbanks"), "isvirtual", false);
        virtualAcct = save(BusinessDataServiceHelper.newDynamicObject("bd_accountbanks"), "isvirtual", true);
    }

    /**
     * Takes alternating field names and values; an odd count of values throws
     * ArrayIndexOutOfBoundsException at the missing value.
     */
    private static DynamicObject save(DynamicObject o, Object... values) {
        for (int i = 0; i < values.length; i += 2) {
            o.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    /**
     * Dates the entry on day 1 of the month monthOffset months from now, at the current time of
     * day: -1 is last month, 0 this month. Pay entries hold the amount in debitamount, all others
     * in creditamount.
     */
    private void entry(String entity, int monthOffset, String way, String type, DynamicObject acct, int amount) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, monthOffset);
        Date bizdate = c.getTime();
        save(BusinessDataServiceHelper.newDynamicObject(entity), "bizdate", bizdate, "receredway", way, "receredtype", type,
                "accountbank", acct, "bei_intelpay".equals(entity) ? "debitamount" : "creditamount", amount);
    }

    /**
     * A code that occurs twice keeps the value of its last row.
     */
    private static Map<String, String> values(List<Map<String, String>> rows) {
        Map<String, String> byCode = new HashMap<>();
        rows.forEach(r -> byCode.put(r.get("code"), r.get("value")));
        return byCode;
    }

    @Test
    public void smartEntrySkillCountsPassiveEntriesAndRoundsTheShareExactly() {
        for (String way : new String[]{"rule", "automatch", "beipay", "hand", "other"}) {
            entry("bei_intelpay", -1, way, "3", realAcct, 10);
        }
        // Each of these three differs from the five above in one thing only: a virtual account,
        // type 1, or a zero amount. The assertions expect the count to stay 5.
        entry("bei_intelpay", -1, "rule", "3", virtualAcct, 10);
        entry("bei_intelpay", -1, "rule", "1", realAcct, 10);
        entry("bei_intelpay", -1, "rule", "3", realAcct, 0);
        entry("bei_intelpay", 0, "rule", "3", realAcct, 10);
        Map<String, String> rows = values(DigitEmployeeInstanceFactory.getInstance("znsf").handle());
        assertEquals("5", rows.get("sybdfkrzlszs"));
        assertEquals("3", rows.get("syznfklsrzzs"));
        // 60 is 3 of the 5 as a whole-number percentage.
        assertEquals("60", rows.get("syznfklsrzzb"));
        assertEquals("1", rows.get("dybdfkrzlszs"));
        assertEquals("100", rows.get("dyznfklsrzzb"));
        // With no receipt entries saved, the receipt share reads 0.
        assertEquals("0", rows.get("syznsklsrzzb"));
        assertEquals(12, DigitEmployeeInstanceFactory.getInstance("znsf").handle().size());
    }

    @Test
    public void matchOrdersSkillCountsMatchedWaysAndEmptyWays() {
        for (String way : new String[]{"claim", "hand", "", "other"}) {
            entry("bei_intelrec", 0, way, "3", realAcct, 10);
        }
        Map<String, String> rows = values(DigitEmployeeInstanceFactory.getInstance("pdjqr").handle());
        assertEquals("4", rows.get("dyskrzzxlszs"));
        assertEquals("3", rows.get("dyznskpdrzzs"));
        // 3 of the 4 ways count: 75 percent.
        assertEquals("75", rows.get("dyznskpdrzzb"));
    }

    @Test
    public void subOrdersSkillHasNoRowsAndUnknownSkillIsNull() {
        assertTrue(DigitEmployeeInstanceFactory.getInstance("znfd").handle().isEmpty());
        assertNull(DigitEmployeeInstanceFactory.getInstance("nosuch"));
    }
}
