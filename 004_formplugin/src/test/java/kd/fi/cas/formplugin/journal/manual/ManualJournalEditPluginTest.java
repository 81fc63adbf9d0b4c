/*
 * Drives the manual bank and cash journal edit plugins through an in-process FormView, checking
 * model values, stored journals and the messages the view records. seed rebuilds the in-memory
 * Store and Params before every test: orgs 100 and 200, two periods, a finished cash management
 * init for org 100 only, bank account 31 and one exchange rate. open passes the chosen orgs as
 * custom params that the plugin reads on open. type focuses a row and then sets a cell in it.
 * filled builds a two-row form on account 31 and drains the records, so each test sees only its
 * own messages.
 */
package kd.fi.cas.formplugin.journal.manual;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Params;
import kd.bos.stub.Store;
import kd.fi.cas.util.DateUtils;

/** The manual journal forms run through the stand-in bill view. */
public class ManualJournalEditPluginTest {
    /**
     * Form key of the manual bank journal; the short open(Long...) always pairs it with a new
     * ManualBankJournalEditPlugin.
     */
    private static final String BANK = "cas_manualbankjournal";

    /**
     * Builds a record from alternating field/value pairs and saves it at once; kv needs an even
     * length with String keys at even positions, otherwise the cast or the kv[i + 1] read fails.
     */
    private static void rec(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
    }

    @Before
    public void seed() {
        // Both stores are cleared first so that records and parameters saved by an earlier test
        // cannot change the defaults or period lookups of this one.
        Store.reset();
        Params.clear();

        rec("bos_org", "id", 100L, "name", "总部");
        rec("bos_org", "id", 200L, "name", "分部");
        rec("bd_periodtype", "id", 1L);
        rec("bd_currency", "id", 1L);
        rec("bd_currency", "id", 2L);
        rec("bd_exratetable", "id", 1L);
        // Periods 201 and 205 share period type 1; the init below names 201 as the start period
        // and 205 as the current one, and the save test expects journals booked to 205.
        rec("bd_period", "id", 201L, "periodtype", 1L, "begindate", DateUtils.stringToDate("2024-01-01", "yyyy-MM-dd"),
                "enddate", DateUtils.stringToDate("2024-01-31", "yyyy-MM-dd"));
        rec("bd_period", "id", 205L, "periodtype", 1L, "begindate", DateUtils.stringToDate("2024-05-01", "yyyy-MM-dd"),
                "enddate", DateUtils.stringToDate("2024-05-31", "yyyy-MM-dd"));
        // Only org 100 gets a finished init, which gives it base currency 1 and rate table 1; org
        // 200 has none.
        rec("cas_cashmgtinit", "org", 100L, "isfinishinit", true, "startperiod", 201L, "currentperiod", 205L, "periodtype", 1L,
                "exratetable", 1L, "standardcurrency", 1L);
        rec("bd_accountbanks", "id", 31L, "company", 100L, "openorg", 100L, "acctstatus", "normal");
        // Rate table 1 converts currency 2 into currency 1 at 7.1, so a debit of 100 in currency 2
        // becomes a local amount of 100 × 7.1 = 710 in the save test.
        rec("bd_exrate", "exratetable", 1L, "orgcur", 2L, "cur", 1L, "excval", new BigDecimal("7.1"),
                "effectdate", DateUtils.stringToDate("2024-01-01", "yyyy-MM-dd"));
        // journalmode sets which orgs the form accepts: 100 is manual and 200 is bill, so
        // open(200L, 100L) settles on 100 and open(200L) leaves org empty.
        Params.put("cas", 100L, "journalmode", "manual");
        Params.put("cas", 100L, "cs095", true);
        Params.put("cas", 200L, "journalmode", "bill");
    }

    private static FormView open(Long... orgs) {
        return open(BANK, new ManualBankJournalEditPlugin(), orgs);
    }

    private static FormView open(String form, ManualJournalEditPlugin plugin, Long... orgs) {
        BillShowParameter param = new BillShowParameter();
        // The orgs go in as an ArrayList in the order given, and the form reads them from this
        // custom param on open; the first test depends on that order.
        param.setCustomParam("filtersCacheOrgsKey", new ArrayList<>(Arrays.asList(orgs)));
        param.setCustomParam("filtersCacheCONTAINKey", false);
        FormView view = new FormView(form, param, plugin);
        // A null pk opens a new bill instead of loading a stored one.
        view.open(null);
        return view;
    }

    /** The user types into a cell of the row: it becomes the focused row. */
    private static void type(FormView view, String field, Object value, int row) {
        ((FormDataModel) view.getModel()).setEntryCurrentRowIndex("manualentry", row);
        // The row is made current before the value is set, so the entry's focused row always
        // matches the cell being edited, as it would after a click.
        view.getModel().setValue(field, value, row);
    }

    private static Object cell(FormView view, String field, int row) {
        return view.getModel().getValue(field, row);
    }

    /** Account 31 in the given currency, a debit of 100 on the first row and a credit of 40 on the second. */
    private static FormView filled(long currency) {
        FormView view = open(100L);
        view.getModel().setValue("accountbank", 31L);
        view.getModel().setValue("currency", currency);
        type(view, "debitamount", 100, 0);
        type(view, "creditamount", 40, 1);
        // Both rows get a business date and a booking date inside period 205, one day apart; the
        // save test fails on a row without a business date.
        for (int i = 0; i < 2; i++) {
            type(view, "bizdate", DateUtils.stringToDate("2024-05-0" + (6 + i), "yyyy-MM-dd"), i);
            type(view, "bookdate", DateUtils.stringToDate("2024-05-0" + (6 + i), "yyyy-MM-dd"), i);
        }
        // Drains the records made while filling, so callers start with an empty record list.
        view.takeRecords();
        return view;
    }

    @Test
    public void newFormTakesTheFirstManualOrgAndItsPeriodInfo() {
        // Org 200 is listed first but is in bill mode, so the form takes org 100 and its base
        // currency 1, starts with one entry row and disables the org field; with only 200 given,
        // org stays null.
        FormView view = open(200L, 100L);
        assertEquals(100L, ((DynamicObject) view.getModel().getValue("orgid")).getLong("id"));
        assertEquals(1L, ((DynamicObject) view.getModel().getValue("basecurrency")).getLong("id"));
        assertEquals(1, view.getModel().getEntryRowCount("manualentry"));
        assertTrue(view.takeRecords().contains("disable [org]"));
        assertNull(open(200L).getModel().getValue("org"));
    }

    @Test
    public void pickersNarrowToTheFormOrgAndBankSettlementTypes() {
        FormView view = open(100L, 200L);
        // The org picker is limited to the form org 100, although 200 was passed too.
        ListShowParameter orgs = ((BasedataEdit) view.getControl("org")).select("bos_org");
        assertEquals(Arrays.asList(100L), orgs.getCustomParam("range"));
        String accounts = ((BasedataEdit) view.getControl("accountbank")).select("bd_accountbanks").toString();
        // The account filter text must hold the company match for org 100 and must exclude closed
        // accounts.
        assertTrue(accounts, accounts.contains("(company = 100") && accounts.contains("(acctstatus != closed)"));
        assertTrue(((BasedataEdit) view.getControl("settlementtype")).select("bd_settlementtype").toString().contains("settlementtype in [1, 2"));
        // With org cleared, the account picker opens nothing and a tip asks for the org first.
        view.getModel().setValue("org", null);
        assertNull(((BasedataEdit) view.getControl("accountbank")).select("bd_accountbanks"));
        assertTrue(view.takeRecords().contains("tip: 请先选择组织"));
    }

    @Test
    public void amountsNeedAnAccountAndExcludeTheOtherSide() {
        FormView view = open(100L);
        // No account or currency is set yet, so the debit is put back to zero and an error is
        // recorded.
        type(view, "debitamount", 100, 0);
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) cell(view, "debitamount", 0)));
        assertTrue(view.takeRecords().contains("error: 请先选择银行账户和币别"));
        view.getModel().setValue("accountbank", 31L);
        view.getModel().setValue("currency", 1L);
        // With currency 1 the rate is 1. A debit typed on a row that holds a credit of 30 zeroes
        // that credit, sets localamount to 100 × 1 = 100, and the entry grows from one row to two.
        type(view, "creditamount", 30, 0);
        type(view, "debitamount", 100, 0);
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) cell(view, "creditamount", 0)));
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) cell(view, "localamount", 0)));
        assertEquals(2, view.getModel().getEntryRowCount("manualentry"));
    }

    @Test
    public void baseCurrencySetsRateOneAndOrgChangeClearsTheAccount() {
        FormView view = open(100L);
        // Choosing the base currency 1 gives the row a rate of exactly 1.
        view.getModel().setValue("accountbank", 31L);
        view.getModel().setValue("currency", 1L);
        assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) cell(view, "exchangerate", 0)));
        // Switching org to 200 clears both the account and the currency, because they belonged to
        // org 100.
        view.getModel().setValue("org", 200L);
        assertNull(view.getModel().getValue("accountbank"));
        assertNull(view.getModel().getValue("currency"));
    }

    @Test
    public void saveBooksEachRowAsAnAuditedJournalAtTheTableRate() {
        // Currency 2 makes the save use the table rate of 7.1.
        FormView view = filled(2L);
        view.clickItem("bar_save", null);
        assertTrue(view.takeRecords().contains("success: 保存成功!"));
        List<DynamicObject> journals = Store.get().load("cas_bankjournal", null, "id");
        // Each entry row becomes one audited cas_bankjournal (status C). The debit row has
        // direction 1, a local amount of 100 × 7.1 = 710 and period 205; the credit row has
        // direction 2. The form itself ends in status C.
        assertEquals(2, journals.size());
        DynamicObject debit = journals.get(0);
        assertEquals("C", debit.getString("billstatus"));
        assertEquals(1, debit.getInt("direction"));
        assertEquals(0, new BigDecimal("710").compareTo(debit.getBigDecimal("localamount")));
        assertEquals(205L, debit.getLong("period"));
        assertEquals(2, journals.get(1).getInt("direction"));
        assertEquals("C", view.getModel().getValue("billstatus"));
        int logged = 0;
        // Reads the balance model log through the DataSet, which try-with-resources closes;
        // exactly two rows are expected, each for org 100.
        try (DataSet log = DB.queryDataSet("log", DBRoute.of("cas"), "select forgid from t_cas_balancemodel_log")) {
            for (Row row : log) {
                assertEquals(100L, row.getLong("forgid").longValue());
                logged++;
            }
        }
        assertEquals(2, logged);

        // A second form has a debit but no dates; its save is refused with a row-numbered tip, and
        // the journal count stays at 2.
        FormView undated = open(100L);
        undated.getModel().setValue("accountbank", 31L);
        undated.getModel().setValue("currency", 1L);
        type(undated, "debitamount", 5, 0);
        undated.clickItem("bar_save", null);
        assertTrue(undated.takeRecords().contains("tip: 保存失败，第1行： 交易日期不能为空！"));
        assertEquals(2, Store.get().load("cas_bankjournal", null, "id").size());
    }

    @Test
    public void theCashFormBooksCashJournals() {
        // Cash account 41 of org 100 is seeded only here, for the cash form.
        rec("cas_accountcash", "id", 41L, "org", 100L);
        FormView view = open("cas_manualcashjournal", new ManualCashJournalEditPlugin(), 100L);
        view.getModel().setValue("accountcash", 41L);
        view.getModel().setValue("currency", 1L);
        type(view, "debitamount", 80, 0);
        type(view, "bizdate", DateUtils.stringToDate("2024-05-08", "yyyy-MM-dd"), 0);
        type(view, "bookdate", DateUtils.stringToDate("2024-05-08", "yyyy-MM-dd"), 0);
        // debitsum follows the typed debit before any save.
        assertEquals(0, new BigDecimal("80").compareTo((BigDecimal) view.getModel().getValue("debitsum")));
        view.clickItem("bar_save", null);
        assertTrue(view.takeRecords().contains("success: 保存成功!"));
        // The cash form writes cas_cashjournal, not cas_bankjournal, and keeps org 100 and account
        // 41 as references.
        List<DynamicObject> journals = Store.get().load("cas_cashjournal", null, "id");
        assertEquals(1, journals.size());
        assertEquals(0, new BigDecimal("80").compareTo(journals.get(0).getBigDecimal("debitamount")));
        assertEquals(100L, journals.get(0).getDynamicObject("org").getLong("id"));
        assertEquals(41L, journals.get(0).getDynamicObject("accountcash").getLong("id"));
    }

    @Test
    public void newOnChangedDataAsksFirst() {
        FormView view = filled(1L);
        // The form holds unsaved rows, so new first asks an OK/Cancel confirm with callback id
        // new_call; only after the Yes answer does the operation complete.
        view.invokeOperation("new");
        assertTrue(view.takeRecords().contains("confirm new_call OKCancel: 数据已经改变，是否继续新增？"));
        view.answerConfirm("new_call", MessageBoxResult.Yes);
        assertTrue(view.takeRecords().stream().anyMatch(r -> r.startsWith("operation new done")));
    }

    @Test
    public void aJournalIsBookedToTheOrgChosenLast() {
        // Org 300 is seeded as a second manual org with its own init and account 32, so it is a
        // valid choice after opening on orgs 100 and 300.
        rec("bos_org", "id", 300L, "name", "三部");
        rec("cas_cashmgtinit", "org", 300L, "isfinishinit", true, "startperiod", 201L, "currentperiod", 205L, "periodtype", 1L,
                "exratetable", 1L, "standardcurrency", 1L);
        rec("bd_accountbanks", "id", 32L, "company", 300L, "openorg", 300L, "acctstatus", "normal");
        Params.put("cas", 300L, "journalmode", "manual");
        FormView view = open(100L, 300L);
        // The org is switched after open; the journal must be booked to 300, not to the org chosen
        // when the form opened.
        view.getModel().setValue("org", 300L);
        view.getModel().setValue("accountbank", 32L);
        view.getModel().setValue("currency", 1L);
        type(view, "debitamount", 100, 0);
        type(view, "bizdate", DateUtils.stringToDate("2024-05-06", "yyyy-MM-dd"), 0);
        type(view, "bookdate", DateUtils.stringToDate("2024-05-06", "yyyy-MM-dd"), 0);
        view.clickItem("bar_save", null);
        List<DynamicObject> journals = Store.get().load("cas_bankjournal", null, "id");
        assertEquals(300L, journals.get(0).getDynamicObject("org").getLong("id"));
    }

    @Test
    public void anAccountWithoutADefaultCurrencyTakesItsFirstCurrency() {
        // The plugin is kept so that changeAccount can be called directly with an account object
        // loaded here.
        ManualBankJournalEditPlugin plugin = new ManualBankJournalEditPlugin();
        FormView view = open(BANK, plugin, 100L);
        DynamicObject acct = BusinessDataServiceHelper.loadSingle(31L, "bd_accountbanks");
        view.getModel().setValue("accountbank", 31L);
        // Account 31 has no currency rows, so a tip is recorded and the account is cleared.
        plugin.changeAccount(acct);
        assertTrue(view.takeRecords().contains("tip: 请先设置币别！"));
        assertNull(view.getModel().getValue("accountbank"));
        // After one currency row for currency 2 is added, the same call fills currency 2 into the
        // form.
        acct.getDynamicObjectCollection("currency").addNew().set("fbasedataid", BusinessDataServiceHelper.loadSingle(2L, "bd_currency"));
        plugin.changeAccount(acct);
        assertEquals(2L, ((DynamicObject) view.getModel().getValue("currency")).getLong("id"));
    }

    @Test
    public void copyingOrDeletingARowRecomputesTheTotals() {
        // The totals start at credit 40 from row 1 of filled.
        FormView view = filled(1L);
        assertEquals(0, new BigDecimal("40").compareTo((BigDecimal) view.getModel().getValue("creditsum")));
        view.selectRows("manualentry", new int[]{1});
        // Copying the credit row doubles creditsum to 40 + 40 = 80.
        view.invokeOperation("copyentryrow");
        assertEquals(0, new BigDecimal("80").compareTo((BigDecimal) view.getModel().getValue("creditsum")));
        // Deleting index 1 twice removes the original credit row and then its copy, which has
        // moved up to index 1; this leaves creditsum 0 and debitsum 100.
        view.getModel().deleteEntryRow("manualentry", 1);
        view.getModel().deleteEntryRow("manualentry", 1);
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) view.getModel().getValue("creditsum")));
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) view.getModel().getValue("debitsum")));
    }
}
