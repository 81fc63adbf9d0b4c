/*
 * Checks BalanceCalculateService.calc for one bank account in January 2024, where the org's
 * journal balance opens at 1000. seed saves the org, currency and period, the org's reconciliation
 * period and finished cash management initialisation, the account with that currency, and the
 * month-start journal balance. Each test adds bank journal and statement items, some matched
 * (ischeck true) and some not, then runs calc with a final checkout for the org and period. The
 * tests cover the adjusted balances, a reason carried over from an earlier adjustment, and an item
 * matched after the period ends.
 */
package kd.fi.cas.business.service;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Store;
import kd.bos.stub.Values;

/** Period-end balance adjustment of one account: journal and statement balances and the items not yet matched. */
public class BalanceCalculateServiceTest {

    /**
     * Builds and saves one object from alternating key/value pairs.
     */
    private static DynamicObject save(String entity, Object... values) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            o.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    /**
     * Saves a valid bank item for the account and period, then sets the given date field and
     * bizdate from a date string such as 2024-01-10 and saves the item again.
     */
    private static DynamicObject item(String entity, DynamicObject org, DynamicObject acct, DynamicObject cur, DynamicObject period,
                                      String dateKey, String date, String debit, String credit, boolean checked) {
        DynamicObject o = save(entity, "org", org, "accountbank", acct, "currency", cur, "period", period, "debitamount",
                new BigDecimal(debit), "creditamount", new BigDecimal(credit), "ischeck", checked, "isvalid", true, "isbank", true);
        o.set(dateKey, Values.toDate(date));
        o.set("bizdate", Values.toDate(date));
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    private DynamicObject org;
    private DynamicObject cur;
    private DynamicObject period;
    private DynamicObject acct;

    @Before
    public void seed() {
        Store.reset();
        org = save("bos_org", "name", "总部");
        cur = save("bd_currency", "name", "人民币");
        period = save("bd_period", "begindate", Values.toDate("2024-01-01"), "enddate", Values.toDate("2024-01-31"));
        save("cas_rec_edc", "org", org, "recperiod", period);
        save("cas_cashmgtinit", "org", org, "isfinishinit", true, "startperiod", period, "currentperiod", period);
        acct = save("bd_accountbanks", "number", "6222-11", "isvirtual", false, "createorg", org, "company", org);
        acct.getDynamicObjectCollection("currency").addNew().set("fbasedataid", cur);
        SaveServiceHelper.save(new DynamicObject[]{acct});
        // This type "2" balance with a monthstart of 1000 is the starting journal balance for
        // every test.
        save("cas_journalbalance", "type", "2", "org", org, "accountbank", acct, "period", period, "currency", cur, "monthstart", new BigDecimal("1000"));
    }

    /**
     * Each call saves a new final checkout and passes it to the service keyed by org id before
     * running calc.
     */
    private List<DynamicObject> calc() {
        DynamicObject checkout = save("cas_finalcheckout", "org", org, "period", period);
        BalanceCalculateService service = new BalanceCalculateService(Collections.singletonList((Long) org.getPkValue()));
        service.setOrgDynamic(Collections.singletonMap((Long) org.getPkValue(), checkout));
        return service.calc();
    }

    /**
     * The journal has an unmatched debit of 500 and a matched credit of 200; the statement has an
     * unmatched credit of 700.
     */
    @Test
    public void unmatchedItemsAdjustEachSide() {
        item("cas_bankjournal", org, acct, cur, period, "bookdate", "2024-01-10", "500", "0", false);
        item("cas_bankjournal", org, acct, cur, period, "bookdate", "2024-01-15", "0", "200", true);
        item("cas_bankstatement", org, acct, cur, period, "bizdate", "2024-01-12", "0", "700", false);
        List<DynamicObject> adjusts = calc();

        assertEquals(1, adjusts.size());
        DynamicObject adjust = adjusts.get(0);
        // 1300 = 1000 + 500 - 200, so both journal items count, matched or not.
        assertEquals(0, new BigDecimal("1300").compareTo(adjust.getBigDecimal("journalbalamt")));
        assertEquals(0, new BigDecimal("700").compareTo(adjust.getBigDecimal("statmntbalamt")));
        // 2000 = 1300 + 700, which adds the unmatched statement credit.
        assertEquals(0, new BigDecimal("2000").compareTo(adjust.getBigDecimal("adjustjournalamt")));
        // 1200 = 700 + 500, which adds the unmatched journal debit.
        assertEquals(0, new BigDecimal("1200").compareTo(adjust.getBigDecimal("adjuststatementamt")));
        // There is one bank_entry row, as only one journal item is unmatched.
        assertEquals(1, adjust.getDynamicObjectCollection("bank_entry").size());
    }

    /**
     * An earlier cas_balanceadjust for the same org, account, currency and period has a bank_entry
     * row pointing at the journal item with reason 在途, and the new adjustment keeps that reason on
     * its own row.
     */
    @Test
    public void journalReasonOfTheLastAdjustIsKept() {
        DynamicObject journal = item("cas_bankjournal", org, acct, cur, period, "bookdate", "2024-01-10", "500", "0", false);
        DynamicObject last = BusinessDataServiceHelper.newDynamicObject("cas_balanceadjust");
        last.set("org", org);
        last.set("bankaccount", acct);
        last.set("currency", cur);
        last.set("period", period);
        DynamicObject row = last.getDynamicObjectCollection("bank_entry").addNew();
        row.set("bankbillid", journal.getPkValue());
        row.set("bank_reason", "在途");
        SaveServiceHelper.save(new DynamicObject[]{last});
        assertEquals("在途", calc().get(0).getDynamicObjectCollection("bank_entry").get(0).getString("bank_reason"));
    }

    /**
     * A statement credit of 300 on the period's last day is matched, through a cas_checkedresult
     * with one entry row per side, by a journal item dated 2 February, after the period ends; the
     * adjustment still shows 300 as bankgotamt.
     */
    @Test
    public void itemOfTheLastDayMatchedAfterThePeriodIsOutstanding() {
        DynamicObject statement = item("cas_bankstatement", org, acct, cur, period, "bizdate", "2024-01-31", "0", "300", true);
        // The period is null because the matching journal falls outside the seeded period.
        DynamicObject journal = item("cas_bankjournal", org, acct, cur, null, "bookdate", "2024-02-02", "300", "0", true);
        DynamicObject check = BusinessDataServiceHelper.newDynamicObject("cas_checkedresult");
        check.set("accountbank", acct);
        // Each entry row records the item's date, its id and its entity name.
        for (DynamicObject o : new DynamicObject[]{statement, journal}) {
            DynamicObject row = check.getDynamicObjectCollection("entry").addNew();
            row.set("bizdate", o.getDate("bizdate"));
            row.set("bizobjectid", o.getPkValue());
            row.set("bizobject", o.getDataEntityType().getName());
        }
        SaveServiceHelper.save(new DynamicObject[]{check});
        assertEquals(0, new BigDecimal("300").compareTo(calc().get(0).getBigDecimal("bankgotamt")));
    }
}
