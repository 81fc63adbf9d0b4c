/*
 * Checks the bank reconciliation workbench plug-in BankVCCheckList by driving a ListView that
 * hosts it and comparing the records the view logs, and the rows it stores, with expected values.
 * seed() runs before each test and builds the data every test needs: two orgs, a currency, bank
 * accounts, unchecked statement and journal lines, an adjustment bill, workbench rows and
 * permission records. open() adds the filter columns and the panel filters, opens the list and
 * drains what opening logged. act() then selects rows and either clicks a toolbar item or, for an
 * "op:" prefix, invokes an operation, and returns only what that step logged. Calls must follow
 * this order, because takeRecords() empties the log each time it is read.
 */
package kd.fi.cas.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Store;
import kd.fi.cas.util.DateUtils;

/** The bank reconciliation workbench list run through the stand-in list view. */
public class BankVCCheckListTest {
    /**
     * Form id of the workbench rows, used both for the rows saved in seed and for the list the
     * view opens.
     */
    private static final String VC = "cas_bankvccheck";
    private DynamicObject orgA;
    private DynamicObject orgB;
    private DynamicObject cny;
    private DynamicObject acct11;
    private DynamicObject acct12;
    /**
     * Rows saved before the list opens and marked with pageid "old"; row801 points at an open
     * account of Org A and row802 at the closed one, so opening keeps the first and deletes the
     * second.
     */
    private DynamicObject row801;
    private DynamicObject row802;
    /**
     * Kept in a field so that a test can delete this grant and see the workbench refuse the action
     * that needs it.
     */
    private DynamicObject permManual;

    /**
     * Values alternate field name and value, so an odd count throws on values[i + 1] and a
     * non-String key fails the cast; the object is saved at once so that callers can read its pk
     * and link it from later records.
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
     * Parses yyyy-MM-dd; day("2024-04-01") is the exclusive end bound that open() sets and that
     * the row stores as bizdateend.
     */
    private static Date day(String text) {
        return DateUtils.stringToDate(text, "yyyy-MM-dd");
    }

    /**
     * Needs orgA and cny set first, because createorg is always orgA and the single currency entry
     * points at cny. Each call also saves a new bank info record whose category is named
     * "Commercial", the name the checked-result export shows in column 2.
     */
    private DynamicObject account(String number, DynamicObject company, String status, boolean virtual) {
        DynamicObject acct = BusinessDataServiceHelper.newDynamicObject("bd_accountbanks");
        acct.set("number", number);
        acct.set("name", "Acct " + number);
        acct.set("bankaccountnumber", number);
        acct.set("company", company);
        acct.set("createorg", orgA);
        acct.set("isvirtual", virtual);
        acct.set("acctstatus", status);
        acct.set("bank", save("bd_finorginfo", "bank_cate", save("bd_bankcate", "name", new OrmLocaleValue("Commercial"))));
        DynamicObject cur = acct.getDynamicObjectCollection("currency").addNew();
        // The entry gets both the currency object and its pk, so code that reads either field sees
        // the same currency.
        cur.set("fbasedataid", cny);
        cur.set("fbasedataid_id", cny.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{acct});
        return acct;
    }

    @Before
    public void seed() {
        // Resetting first keeps records from earlier tests out of the row counts and the store
        // lookups below.
        Store.reset();
        DynamicObject user = save("bos_user", "name", "Cashier");
        // The current user becomes the creator whose rows the workbench rebuilds; the third
        // workbench row is created by "Other" and is never shown.
        RequestContext.get().setUserId((Long) user.getPkValue());
        orgA = save("bos_org", "name", "Org A");
        orgB = save("bos_org", "name", "Org B");
        // Org A is the login org, which the filter panel picks first and which the rule-setting
        // and undo checks use.
        RequestContext.get().setOrgId((Long) orgA.getPkValue());
        cny = save("bd_currency", "name", "CNY");
        acct11 = account("6222-11", orgA, "normal", false);
        acct12 = account("6222-12", orgB, "normal", false);
        DynamicObject closed = account("6222-13", orgA, "closed", false);
        // Init is finished for Org A only, so on open Org B's rows are left as they were instead
        // of being rebuilt.
        save("cas_cashmgtinit", "org", orgA, "isfinishinit", true);
        save("cas_cashmgtinit", "org", orgB, "isfinishinit", false);
        save("cas_rec_edc", "org", orgA, "recperiod", save("bd_period", "begindate", day("2024-01-01")));
        // One unchecked statement line (credit 500) and one unchecked journal line (debit 300) on
        // acct11 in March give row801 a verifystatus of true, the balances 500 and 300, and the
        // two data lines of the unchecked export.
        save("cas_bankstatement", "org", orgA, "accountbank", acct11, "currency", cny, "ischeck", false, "isbank", true,
                "bizdate", day("2024-03-10"), "creditamount", new BigDecimal("500"), "debitamount", BigDecimal.ZERO);
        save("cas_bankjournal", "org", orgA, "accountbank", acct11, "currency", cny, "ischeck", false,
                "bookdate", day("2024-03-12"), "debitamount", new BigDecimal("300"), "creditamount", BigDecimal.ZERO);
        // Bill BA-1 for acct11 and cny is what row801 shows in baladjust and what its link opens.
        save("cas_balanceadjust", "billno", "BA-1", "bankaccount", acct11, "currency", cny, "bizdate", day("2024-03-31"), "period", 3L);
        row801 = save(VC, "org", orgA, "accountbank", acct11, "currency", cny, "creator", user, "pageid", "old");
        row802 = save(VC, "org", orgA, "accountbank", closed, "currency", cny, "creator", user, "pageid", "old");
        save(VC, "org", orgA, "accountbank", acct11, "currency", cny, "creator", save("bos_user", "name", "Other"));
        // Every grant is given on Org A only, so only Org A counts as permitted, for example in
        // the orgList passed to the rule form.
        for (String item : new String[]{"0C4GTWNOP=IC", "47150e89000000ac"}) {
            save("perm_userpermission", "user", user.getPkValue(), "org", orgA.getPkValue(), "app", "cas", "entity", VC, "permitem", item);
        }
        save("perm_userpermission", "user", user.getPkValue(), "org", orgA.getPkValue(), "app", "cas", "entity", "cas_balanceadjust",
                "permitem", "47150e89000000ac");
        permManual = save("perm_userpermission", "user", user.getPkValue(), "org", orgA.getPkValue(), "app", "cas", "entity", VC,
                "permitem", "4730fc9f000008ae");
    }

    /** The list opened with the filter panel set to the orgs and a March date range (end bound exclusive, as the panel gives it). */
    private ListView open(boolean withEndDate, Object... selected) {
        ListShowParameter param = new ListShowParameter();
        param.setAppId("cas");
        ListView view = new ListView(VC, param, new BankVCCheckList());
        // The org column lists both orgs as choices, while the panel filters limit the orgs and
        // set March as the date range; the account and currency columns start empty, and the
        // plug-in fills them.
        CommonFilterColumn orgColumn = new CommonFilterColumn("org.id");
        orgColumn.getComboItems().add(new ComboItem(null, String.valueOf(orgA.getPkValue())));
        orgColumn.getComboItems().add(new ComboItem(null, String.valueOf(orgB.getPkValue())));
        view.getFilterColumns().add(orgColumn);
        view.getFilterColumns().add(new CommonFilterColumn("accountbank.name"));
        view.getFilterColumns().add(new CommonFilterColumn("currency.name"));
        view.getPanelFilters().add(new QFilter("org.id", "in", Arrays.asList(orgA.getPkValue(), orgB.getPkValue())));
        view.getPanelFilters().add(new QFilter("bizdate", ">=", day("2024-03-01")));
        if (withEndDate) {
            view.getPanelFilters().add(new QFilter("bizdate", "<", day("2024-04-01")));
        }
        // The selected pks are passed to open, and the records logged while opening are drained so
        // that each test reads only what its own steps log.
        view.open(Arrays.asList(selected));
        view.takeRecords();
        return view;
    }

    /**
     * Example: act(view, "op:autocheck", pk) selects pk and invokes the "autocheck" operation,
     * while act(view, "checkset") clears the selection and clicks the item with a null operation
     * key.
     */
    private static List<String> act(ListView view, String what, Object... selected) {
        view.select(Arrays.asList(selected));
        if (what.startsWith("op:")) {
            view.invokeOperation(what.substring(3));
        } else {
            view.clickItem(what, null);
        }
        return view.takeRecords();
    }

    /**
     * Returns null when no record has the prefix, so downloaded() then throws on substring.
     */
    private static String first(List<String> records, String prefix) {
        return records.stream().filter(r -> r.startsWith(prefix)).findFirst().orElse(null);
    }

    private List<DynamicObject> rowsOf(ListView view) {
        // Copies the rows so that the list a test inspects stays as it was while the view goes on
        // working.
        return new ArrayList<>(view.readRows());
    }

    @Test
    public void openRebuildsTheUsersRowsPerAccountAndCurrencyWithTheirStatus() {
        // This Org B row for acct12 has no currency and has the creator set as a raw user id; it
        // ends up as the third row and gets no values.
        save(VC, "org", orgB, "accountbank", acct12, "creator", RequestContext.get().getCurrUserId(), "bizdate", day("2024-03-01"));
        List<DynamicObject> rows = rowsOf(open(true));
        // row 801 is reused, the closed account's row removed, a row made for account 12; Org B (init not finished) is
        // left as it was. The other user's row is not shown. The last row, without currency, gets no values
        assertEquals(3, rows.size());
        assertNull(rows.get(2).get("verifystatus"));
        DynamicObject kept = rows.get(0);
        assertEquals(row801.getPkValue(), kept.getPkValue());
        assertEquals(acct12.getPkValue(), rows.get(1).getDynamicObject("accountbank").getPkValue());
        // Row802 pointed at the closed account, so opening deleted it from the store.
        assertNull(Store.get().loadById(VC, row802.getPkValue()));
        // unchecked records and the adjustment bill of the period, also stored with the row's own fields kept
        assertTrue(kept.getBoolean("verifystatus"));
        assertEquals("BA-1", kept.getString("baladjust"));
        assertFalse(rows.get(1).getBoolean("verifystatus"));
        DynamicObject stored = Store.get().loadById(VC, row801.getPkValue());
        assertTrue(stored.getBoolean("verifystatus"));
        assertEquals(orgA.getPkValue(), stored.getDynamicObject("org").getPkValue());
        // The stored end date equals the panel's exclusive bound of April 1, not March 31.
        assertEquals(day("2024-04-01"), stored.getDate("bizdateend"));
    }

    @Test
    public void filterPanelOffersTheFirstOrgsAccountsAndCurrencies() {
        ListView view = open(true);
        // the login org is chosen; account and currency columns get its choices with an empty default
        CommonFilterColumn acct = (CommonFilterColumn) view.getFilterColumns().get(1);
        CommonFilterColumn cur = (CommonFilterColumn) view.getFilterColumns().get(2);
        assertTrue(acct.getComboItems().stream().anyMatch(i -> i.getValue().equals(String.valueOf(acct11.getPkValue()))));
        assertFalse(acct.getComboItems().stream().anyMatch(i -> i.getValue().equals(String.valueOf(acct12.getPkValue()))));
        // The currency choices come from the accounts of Org A, so cny is the first and only entry
        // expected.
        assertEquals(String.valueOf(cny.getPkValue()), cur.getComboItems().get(0).getValue());
        assertEquals("", acct.getDefValue());
    }

    @Test
    public void ruleSettingOpensForThePermittedOrgsOnly() {
        ListView view = open(true);
        // orgList holds Org A only: Org B is in the panel but has no grants.
        assertEquals("show cas_reconciliationrule Modal ADDNEW params {orgList=[" + orgA.getPkValue() + "]} callback checkset",
                act(view, "checkset").get(0));
        DynamicObject orgBRow = save(VC, "org", orgB, "accountbank", acct12, "currency", cny, "creator", RequestContext.get().getCurrUserId());
        // The row is saved for Org B after opening, so selecting it asks about an org without
        // permission.
        assertTrue(act(view, "checkset", orgBRow.getPkValue()).get(0).startsWith("error: 很抱歉！您没有[银行存款对账]的操作[对账规则设置]"));
        // A list opened with no filter columns or panel filters has no org to configure, so
        // checkset only shows a tip.
        ListView noOrgs = new ListView(VC, new ListShowParameter(), new BankVCCheckList());
        noOrgs.open(Collections.emptyList());
        noOrgs.takeRecords();
        assertEquals("tip: 请选择需要配置的组织！", act(noOrgs, "checkset").get(0));
    }

    @Test
    public void manualReconciliationOpensTheCheckResultOfOneAuthorisedRow() {
        ListView view = open(true);
        Object newRow = rowsOf(view).get(1).getPkValue();
        // Two rows selected give the one-row tip before anything else is checked.
        assertEquals("tip: 请选择一条数据执行！", act(view, "checkbyhand", row801.getPkValue(), newRow).get(0));
        assertEquals("error: 账户使用权组织不支持对账，请前往配置工具中调整参数配置。", act(view, "checkbyhand", newRow).get(0));
        String shown = act(view, "checkbyhand", row801.getPkValue()).get(0);
        assertTrue(shown, shown.startsWith("show cas_checkresult MainNewTabPage") && shown.contains("accountbankid=" + acct11.getPkValue())
                && shown.contains("verifystatus=true") && shown.endsWith("callback checkresultclose"));
        // Closing the check-result form with its callback id refreshes the list for row801 and
        // leaves the isfirst flag in the page cache.
        view.closeShown("checkresultclose", null);
        assertEquals(Collections.singletonList("operation refresh done [" + row801.getPkValue() + "]"), view.takeRecords());
        assertNotNull(view.getPageCache().get("isfirst"));
        // Row802 was deleted on open, so its link finds no data and the list shows the
        // auto-refresh tip.
        view.clickLink("verifystatus", row802.getPkValue());
        assertEquals("tip: 数据已发生变化，已自动刷新，请重新选择。", view.takeRecords().get(0));
    }

    @Test
    public void undoByRuleRunsWithPermissionOnTheLoginOrg() {
        ListView view = open(true);
        List<String> done = act(view, "bankuncheck");
        assertEquals("success: 按规则撤销对账成功。", done.get(done.size() - 1));
        // With the grant deleted, the same undo is refused on the login org.
        DeleteServiceHelper.delete("perm_userpermission", new QFilter[]{new QFilter("id", "=", permManual.getPkValue())});
        assertTrue(act(view, "bankuncheck").get(0).startsWith("error: 很抱歉！您没有[银行存款对账]的操作[手工对账]"));
    }

    /**
     * The text after "download " is read as a file URI and the first sheet is loaded;
     * try-with-resources closes the stream once the workbook has been read.
     */
    private static Sheet downloaded(List<String> records) throws Exception {
        String url = first(records, "download ").substring("download ".length());
        try (InputStream in = new FileInputStream(new File(new URI(url)))) {
            return new XSSFWorkbook(in).getSheetAt(0);
        }
    }

    @Test
    public void exportsCheckedResultsAndUncheckedRecordsOfTheRows() throws Exception {
        // One checked result of acct11 with one statement line (source "6") gives the single data
        // line whose cells are checked below.
        DynamicObject result = BusinessDataServiceHelper.newDynamicObject("cas_checkedresult");
        result.set("accountbank", acct11);
        result.set("currency", cny);
        result.set("checktype", "byhand");
        DynamicObject line = result.getDynamicObjectCollection("entry").addNew();
        line.set("bizobject", "cas_bankstatement");
        line.set("bizdate", day("2024-03-05"));
        line.set("source", "6");
        // a result of Org B's account booked for Org B: Org A's row of that account, which Org A may not use, leaves it out
        DynamicObject othersResult = BusinessDataServiceHelper.newDynamicObject("cas_checkedresult");
        othersResult.set("accountbank", acct12);
        othersResult.set("currency", cny);
        DynamicObject othersLine = othersResult.getDynamicObjectCollection("entry").addNew();
        othersLine.set("org", orgB);
        othersLine.set("bizdate", day("2024-03-05"));
        SaveServiceHelper.save(new DynamicObject[]{result, othersResult});
        ListView view = open(true);
        // nothing selected exports every row's results, one sheet row per result line
        Sheet checked = downloaded(act(view, "exportexcel"));
        // A last row index of 1 means a header plus one line, so Org B's result is not exported.
        assertEquals(1, checked.getLastRowNum());
        assertEquals("Commercial", checked.getRow(1).getCell(2).getStringCellValue());
        assertEquals("手工对账", checked.getRow(1).getCell(6).getStringCellValue());
        assertEquals("银行对账单", checked.getRow(1).getCell(8).getStringCellValue());
        assertEquals(String.valueOf(result.getPkValue()), checked.getRow(1).getCell(15).getStringCellValue());
        assertEquals("银企下载", checked.getRow(1).getCell(28).getStringCellValue());
        // the unchecked statement and journal of the row; rows that are gone stop it
        assertEquals(2, downloaded(act(view, "exportuncheck", row801.getPkValue())).getLastRowNum());
        try {
            // Row802 no longer exists, so the export must throw; fail() marks the case where
            // nothing is thrown.
            act(view, "exportuncheck", row802.getPkValue());
            fail();
        } catch (KDBizException e) {
            assertEquals("选中的数据未找到记录，请刷新后再试", e.getMessage());
        }
    }

    @Test
    public void balancesAreFetchedForTheSelectionAndDroppedBySearch() {
        ListView view = open(true);
        Object newRow = rowsOf(view).get(1).getPkValue();
        // the journal and statement balances as of the end date; a pair without any shows the tiny marker
        act(view, "getbalance", row801.getPkValue(), newRow);
        List<DynamicObject> rows = rowsOf(view);
        // compareTo is used so that a difference in scale, such as 300 and 300.00, still counts as
        // equal.
        assertEquals(0, new BigDecimal("300").compareTo(rows.get(0).getBigDecimal("journalamt")));
        assertEquals(0, new BigDecimal("500").compareTo(rows.get(0).getBigDecimal("stmtamt")));
        // The second row (acct12) has no journal or statement lines, so both balances hold the
        // 1E-10 marker instead of zero.
        assertEquals(0, new BigDecimal("0.0000000001").compareTo(rows.get(1).getBigDecimal("journalamt")));
        assertEquals(0, new BigDecimal("0.0000000001").compareTo(rows.get(1).getBigDecimal("stmtamt")));
        // the refresh item lets the next load rebuild; a search forgets the balances
        act(view, "tblrefresh");
        // The refresh item clears isfirst so that the next load rebuilds the rows.
        assertNull(view.getPageCache().get("isfirst"));
        view.search(Collections.singletonList((Long) orgA.getPkValue()));
        assertNull(rowsOf(view).get(0).get("journalamt"));
    }

    @Test
    public void listExportKeepsThisPagesRowsAfterRebuilds() {
        ListView view = open(true);
        // Saved after opening with pageid "old"; after the refresh item and a reload, the rebuilt
        // row takes this page's id and is exported with row801.
        save(VC, "org", orgB, "accountbank", acct12, "currency", cny, "creator", RequestContext.get().getCurrUserId(), "pageid", "old");
        act(view, "tblrefresh");
        view.refresh();
        view.takeRecords();
        // rows rebuilt by a later load keep the page's id
        assertEquals("export rows " + Arrays.asList(row801.getPkValue(), rowsOf(view).get(1).getPkValue()),
                act(view, "op:exportlist").get(0));
    }

    @Test
    public void balanceAdjustmentIsGeneratedPreviewedAndOpened() {
        ListView view = open(true);
        // the adjust operation runs its plug-in with the end date; the list is refreshed after
        List<String> adjust = act(view, "op:balanceadjust", row801.getPkValue());
        // The operation gets the exclusive end date with a time part, followed by a "rows" record
        // from the refresh.
        assertEquals("operation balanceadjust {endDate=2024-04-01 00:00:00} done [" + row801.getPkValue() + "]", adjust.get(0));
        assertNotNull(first(adjust, "rows "));
        // one authorised row is previewed with the end date
        assertTrue(act(view, "op:viewadjust", row801.getPkValue()).get(1).startsWith("show cas_balanceadjust MainNewTabPage EDIT params {org="));
        // With nothing selected, the one-row tip comes first in the records.
        assertEquals("tip: 请选择一条数据执行！", act(view, "op:viewadjust").get(0));
        Object newRow = rowsOf(view).get(1).getPkValue();
        // The second row's account 6222-12 belongs to Org B, so the preview message says the org
        // is not the management org of that account.
        assertTrue(act(view, "op:viewadjust", newRow).get(1).contains("不是账户 [6222-12] 的管理权组织"));
        // the row's adjustment bill opens; a row without one refreshes
        view.clickLink("baladjust", row801.getPkValue());
        // The bill is loaded by billno only to learn its pk for the expected record.
        DynamicObject bill = BusinessDataServiceHelper.load("cas_balanceadjust", "id", new QFilter[]{new QFilter("billno", "=", "BA-1")})[0];
        assertEquals("show cas_balanceadjust MainNewTabPage ADDNEW pk " + bill.getPkValue(), view.takeRecords().get(0));
        // The second row has no adjustment bill, so its link gives the auto-refresh tip.
        view.clickLink("baladjust", newRow);
        assertEquals("tip: 数据已发生变化，已自动刷新，请重新选择。", view.takeRecords().get(0));
    }

    @Test
    public void withoutAnEndDateTheActionsSaySo() {
        // Without the end bound, each action stops with the empty-end-date tip; the balance-adjust
        // operation is also cancelled.
        ListView view = open(false);
        Object pk = row801.getPkValue();
        String empty = "tip: 获取截止日期为空！";
        assertEquals(empty, act(view, "checkbyhand", pk).get(0));
        assertEquals(empty, act(view, "getbalance", pk).get(0));
        assertEquals(empty, act(view, "exportuncheck", pk).get(0));
        assertEquals(Arrays.asList(empty, "operation balanceadjust cancelled"), act(view, "op:balanceadjust", pk));
        assertEquals(empty, act(view, "op:viewadjust", pk).get(1));
    }

    @Test
    public void autoCheckReportsTheMatchedRecords() {
        ListView view = open(true);
        Object newRow = rowsOf(view).get(1).getPkValue();
        // This new journal debit of 500 on acct11 matches the statement credit of 500, which lets
        // the selected row's auto check pair the two.
        DynamicObject journal = save("cas_bankjournal", "org", orgA, "accountbank", acct11, "currency", cny, "ischeck", false,
                "bookdate", day("2024-03-13"), "debitamount", new BigDecimal("500"), "creditamount", BigDecimal.ZERO);
        // the selected row's journal of 500 is matched with its statement of 500 and both are checked
        assertEquals("tip: 无自动对账结果。可能是已配置的对账规则不适用，或者没有找到符合自动对账规则的数据。", act(view, "op:autocheck").get(1));
        assertEquals("success: 自动对账成功，已勾对2条数据。", act(view, "op:autocheck", row801.getPkValue()).get(1));
        assertTrue(BusinessDataServiceHelper.loadSingle(journal.getPkValue(), "cas_bankjournal").getBoolean("ischeck"));
        // The second row's account has no unchecked records, so nothing can be paired.
        assertEquals("tip: 没有找到可勾对的日记账和对账单。", act(view, "op:autocheck", newRow).get(1));
    }
}
