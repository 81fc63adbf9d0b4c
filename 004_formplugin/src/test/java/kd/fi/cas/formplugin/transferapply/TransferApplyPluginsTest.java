/*
 * Exercises the transfer apply edit plugin, the receipt edit plugin and the receipt list plugin
 * against an in-memory store. Each test saves base data and a transfer apply bill, opens it in a
 * FormView or ListView, drives field changes, row selection and operations, then checks model
 * values and the messages the view records. seed clears Store and Params and sets the current user
 * to 1, the user the picker test grants permission to. save and account create records.
 * transferApply builds a stored bill with one entry row per account or pay bill number.
 */
package kd.fi.cas.formplugin.transferapply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Links;
import kd.bos.stub.Params;
import kd.bos.stub.Store;
import kd.bos.stub.Values;

/** The transfer apply form and list run through the stand-in view. */
public class TransferApplyPluginsTest {
    /**
     * BILL is the bill entity key and ENTRY the key of its entry rows; tests use ENTRY both to
     * build rows and to select them.
     */
    private static final String BILL = "cas_transferapply";
    private static final String ENTRY = "cas_transferapply_entry";

    @Before
    public void seed() {
        Store.reset();
        Params.clear();
        // User 1 matches the user of the perm_userpermission record seeded in the picker test.
        RequestContext.get().setUserId(1L);
        Params.put("fcs", 100L, "balancevalue", "1");
    }

    /**
     * Returns the saved object so that tests can reuse it as a reference value or take its pk.
     */
    private static DynamicObject save(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    /**
     * online sets isopenbank and bei sets issetbankinterface. The account is saved once and saved
     * again after its currency rows are added, so the stored record holds those currencies.
     */
    private static DynamicObject account(String name, String status, boolean virtual, boolean online, boolean bei, DynamicObject... currencies) {
        DynamicObject acct = save("bd_accountbanks", "name", name, "acctstatus", status, "isvirtual", virtual,
                "isopenbank", online, "issetbankinterface", bei);
        for (DynamicObject c : currencies) {
            acct.getDynamicObjectCollection("currency").addNew().set("fbasedataid", c);
        }
        SaveServiceHelper.save(new DynamicObject[]{acct});
        return acct;
    }

    /** A stored transfer apply with one row per account (org, settlement type, row currency and pay bill number). */
    private static DynamicObject transferApply(DynamicObject org, DynamicObject currency, DynamicObject settle, List<DynamicObject> accts, String... payBillNos) {
        DynamicObject t = BusinessDataServiceHelper.newDynamicObject(BILL);
        t.set("paycurrency", currency);
        t.set("transfertype", "1");
        // Rows = the larger of the account count and the pay bill number count; missing accounts
        // become null and missing numbers become "". For example, no accounts with four numbers
        // gives four rows without a payer account.
        for (int i = 0; i < Math.max(accts.size(), payBillNos.length); i++) {
            DynamicObject r = t.getDynamicObjectCollection(ENTRY).addNew();
            r.set("e_payorg", org);
            r.set("e_settlementtype", settle);
            r.set("entrypaycurrency", currency);
            r.set("e_payeraccbank", i < accts.size() ? accts.get(i) : null);
            r.set("e_paybillno", i < payBillNos.length ? payBillNos[i] : "");
        }
        SaveServiceHelper.save(new DynamicObject[]{t});
        return t;
    }

    private static FormView open(Object pk) {
        BillShowParameter p = new BillShowParameter();
        // App id cas is the same app as in the seeded permission record.
        p.setAppId("cas");
        FormView view = new FormView(BILL, p, new TransferEntryEdit());
        view.open(pk);
        return view;
    }

    private static String balance(FormView view, int row) {
        // Reads a row as "balance@time", with an empty text for each null, so a cleared row reads
        // "@".
        return Values.toText(view.getModel().getValue("e_balance", row)) + "@" + Values.toText(view.getModel().getValue("e_lastmodifytime", row));
    }

    @Test
    public void refreshBalanceTakesSelectedRowsAndAtMostHundredAccounts() {
        DynamicObject org = save("bos_org", "name", "华东公司");
        // The saved org has a new pk, so balancevalue is set again for that pk.
        Params.put("fcs", (Long) org.getPkValue(), "balancevalue", "1");
        DynamicObject cny = save("bd_currency", "name", "人民币");
        DynamicObject acct = account("招行", "normal", false, true, true, cny);
        DynamicObject other = account("工行", "normal", false, false, false, cny);
        // Two balances exist for the same account and currency; the refresh must pick the one with
        // the later modifytime, 6000.
        save("bei_bankbalance", "accountbank", acct, "currency", cny, "amount", new BigDecimal("5000"), "modifytime", Values.toDate("2024-05-01 10:00:00"));
        save("bei_bankbalance", "accountbank", acct, "currency", cny, "amount", new BigDecimal("6000"), "modifytime", Values.toDate("2024-05-02 09:00:00"));
        FormView view = open(transferApply(org, cny, null, Arrays.asList(acct, other)).getPkValue());
        // On open, the payment channel field is recorded as disabled.
        assertTrue(view.takeRecords().contains("disable [e_paymentchannel]"));

        // With no rows selected, the refresh only records a tip and is cancelled.
        view.invokeOperation("refreshbalance");
        assertEquals(Arrays.asList("tip: 请选择要执行的数据", "operation refreshbalance cancelled"), view.takeRecords());
        view.selectRows(ENTRY, new int[]{0, 1});
        view.invokeOperation("refreshbalance");
        // the newest balance of the first account; none kept for the second clears it
        assertEquals("6000@2024-05-02 09:00:00", balance(view, 0));
        assertEquals("@", balance(view, 1));

        // 101 accounts, one per row; selecting all of them goes one over the limit of 100, so the
        // refresh records a tip and is cancelled.
        DynamicObject[] many = new DynamicObject[101];
        for (int i = 0; i < many.length; i++) {
            many[i] = account("a" + i, "normal", false, false, false, cny);
        }
        view = open(transferApply(org, cny, null, Arrays.asList(many)).getPkValue());
        view.selectRows(ENTRY, java.util.stream.IntStream.range(0, 101).toArray());
        view.takeRecords();
        view.invokeOperation("refreshbalance");
        List<String> records = view.takeRecords();
        assertTrue(records.get(0).startsWith("tip: 所选账户过多"));
        assertEquals("operation refreshbalance cancelled", records.get(1));
    }

    @Test
    public void rowFieldsFollowOrgAccountChannelDatesBankAndCurrency() {
        DynamicObject org = save("bos_org", "name", "华东公司");
        DynamicObject cny = save("bd_currency", "name", "人民币");
        DynamicObject usd = save("bd_currency", "name", "美元");
        DynamicObject bank = save("bd_finorginfo", "name", "工商银行");
        DynamicObject settle = save("bd_settlementtype", "settlementtype", "3");
        DynamicObject cnyOnly = account("招行", "normal", false, true, true, cny);
        DynamicObject both = account("工行", "normal", false, false, false, cny, usd);
        both.set("bank", bank);
        SaveServiceHelper.save(new DynamicObject[]{both});
        save("bei_bankbalance", "accountbank", both, "currency", cny, "amount", new BigDecimal("750"), "modifytime", Values.toDate("2024-05-02 12:00:00"));
        FormView view = open(transferApply(org, cny, settle, Arrays.asList(cnyOnly, null)).getPkValue());

        // Changing the pay org of row 1 also fills that row's payee with the same org.
        view.getModel().setValue("e_payorg", save("bos_org", "name", "华南公司"), 1);
        assertEquals("华南公司", ((DynamicObject) view.getModel().getValue("e_payee", 1)).getString("name"));
        view.takeRecords();
        // Account both has neither online banking nor a bank interface. Choosing it lists all
        // three channel choices, sets counter, and enables the channel for row 1 only. It also
        // fills the short name from the account name, the payer bank from its bank, and the
        // balance 750.
        view.getModel().setValue("e_payeraccbank", both, 1);
        List<String> records = view.takeRecords();
        assertTrue(records.contains("choices e_paymentchannel [counter=银行柜台, onlinebank=网上银行, bei=银企互联]"));
        assertTrue(records.contains("value e_paymentchannel[1] = counter"));
        assertTrue(records.contains("enable [e_paymentchannel] row 1"));
        assertEquals("工行", view.getModel().getValue("e_acctshort", 1));
        assertEquals(bank.getPkValue(), ((DynamicObject) view.getModel().getValue("e_payerbank", 1)).getPkValue());
        assertEquals("750@2024-05-02 12:00:00", balance(view, 1));

        // mistakes: a channel the account has not opened, a past expected date; both are put back
        view.getModel().setValue("e_paymentchannel", "onlinebank", 1);
        assertEquals("counter", view.getModel().getValue("e_paymentchannel", 1));
        // An expected date in the past is cleared to null, and each of the two refusals records
        // its own error in order.
        view.getModel().setValue("e_expectdate", Values.toDate("2020-01-01"), 0);
        assertNull(view.getModel().getValue("e_expectdate", 0));
        assertEquals(Arrays.asList("error: 付款账户未开通网上银行", "error: 期望付款日期不能小于当前系统日期，请重新填写"),
                view.takeRecords().stream().filter(r -> r.startsWith("error")).collect(Collectors.toList()));

        // Choosing a payee bank copies its union number, SWIFT code and other code into the row's
        // three receiving-bank fields.
        view.getModel().setValue("e_payeebank", save("bd_bebank", "union_number", "308", "swift_code", "CMBC", "other_code", "X1"), 0);
        assertEquals("308|CMBC|X1", view.getModel().getValue("e_recbanknumber", 0) + "|" + view.getModel().getValue("e_recswiftcode", 0)
                + "|" + view.getModel().getValue("e_recothercode", 0));

        // a new pay currency drops only the accounts that do not hold it
        view.getModel().setValue("paycurrency", usd);
        // Row 0 holds cnyOnly, which has no usd, so it loses its account; row 1 keeps both because
        // both holds usd.
        assertNull(view.getModel().getValue("e_payeraccbank", 0));
        assertEquals(both.getPkValue(), ((DynamicObject) view.getModel().getValue("e_payeraccbank", 1)).getPkValue());
    }

    @Test
    public void pickersFilterAccountsAndSettlementTypesAndLinkOpensPayBill() {
        DynamicObject org = save("bos_org", "name", "华东公司");
        DynamicObject other = save("bos_org", "name", "华南公司");
        DynamicObject cny = save("bd_currency", "name", "人民币");
        DynamicObject settle = save("bd_settlementtype", "settlementtype", "3");
        save("bd_settlementtype", "settlementtype", "0");
        DynamicObject usable = account("基本户", "normal", false, false, false, cny);
        DynamicObject shared = account("共享户", "normal", false, false, false, cny);
        // shared belongs to no company but lists org among its use orgs, so the picker still
        // offers it.
        shared.getDynamicObjectCollection("useorg").addNew().set("fbasedataid", org);
        DynamicObject othersOwn = account("他户", "normal", false, false, false, cny);
        othersOwn.set("company", other);
        usable.set("company", org);
        // The closed account and the account of the other company must both stay out of the
        // filtered list.
        account("销户", "closed", false, false, false, cny).set("company", org);
        SaveServiceHelper.save(new DynamicObject[]{usable, shared, othersOwn});
        // The permission record grants user 1 access for org only, not for other.
        save("perm_userpermission", "user", 1L, "org", org.getPkValue(), "app", "cas", "entity", "am_accountbank", "permitem", "47150e89000000ac");
        DynamicObject payBill = save("cas_paybill", "billno", "FKD-001");
        // Row 0 has org, usable and FKD-001; row 1 has no account and FKD-404, and is then moved
        // to org other.
        DynamicObject t = transferApply(org, cny, settle, Arrays.asList(usable, null), "FKD-001", "FKD-404");
        t.getDynamicObjectCollection(ENTRY).get(1).set("e_payorg", other);
        SaveServiceHelper.save(new DynamicObject[]{t});
        FormView view = open(t.getPkValue());

        ListShowParameter picker = ((BasedataEdit) view.getControl("e_payeraccbank")).select("bd_accountbanks");
        List<QFilter> filters = picker.getListFilterParameter().getQFilters();
        // The picker's own QFilters, run against the store, return exactly usable and shared in
        // that order.
        assertEquals(Arrays.asList(usable.getPkValue(), shared.getPkValue()), Arrays.stream(BusinessDataServiceHelper.load("bd_accountbanks", "id",
                filters.toArray(new QFilter[0]))).map(DynamicObject::getPkValue).collect(Collectors.toList()));
        // Row 1's org is other, where user 1 has no permission, so the picker opens nothing and
        // records a permission tip.
        view.selectRows(ENTRY, new int[]{1});
        assertNull(((BasedataEdit) view.getControl("e_payeraccbank")).select("bd_accountbanks"));
        // Without a settlement type the picker opens nothing and asks for pay org, pay currency
        // and settlement type.
        view.getModel().setValue("e_settlementtype", null, 1);
        assertNull(((BasedataEdit) view.getControl("e_payeraccbank")).select("bd_accountbanks"));
        assertEquals(Arrays.asList("tip: 当前用户没有华南公司的银行账户查询权限。", "tip: 请先填写付款组织、付款币别、结算方式。"),
                view.takeRecords().stream().filter(r -> r.startsWith("tip")).collect(Collectors.toList()));

        QFilter settleFilter = ((BasedataEdit) view.getControl("e_settlementtype")).select("bd_settlementtype").getListFilterParameter().getFilter();
        // Of the two settlement types, 3 and 0, the filter keeps exactly one.
        assertEquals(1, BusinessDataServiceHelper.load("bd_settlementtype", "id", new QFilter[]{settleFilter}).length);

        // FKD-404 has no stored pay bill, so clicking row 1 records nothing; row 0 opens pay bill
        // FKD-001 by its pk.
        view.clickEntryLink(ENTRY, "e_paybillno", 1);
        view.clickEntryLink(ENTRY, "e_paybillno", 0);
        assertEquals(Arrays.asList("show cas_paybill MainNewTabPage ADDNEW pk " + payBill.getPkValue()), view.takeRecords());
    }

    @Test
    public void receiptShowsTheReceiptsOfTheDownstreamPayBills() {
        DynamicObject cny = save("bd_currency", "name", "人民币");
        DynamicObject flagged = save("cas_paybill", "billno", "FKD-001", "bankcheckflag", "CK1");
        DynamicObject linked = save("cas_paybill", "billno", "FKD-002");
        save("cas_paybill", "billno", "FKD-003");
        // FKD-001 reaches a receipt through its bankcheckflag CK1, FKD-002 through a link to
        // transaction detail 401, and FKD-003 reaches none.
        Links.add("cas_paybill", linked.getPkValue(), "bei_transdetail", 401L);
        DynamicObject byFlag = save("bei_elecreceipt", "bankcheckflag", "CK1");
        DynamicObject byDetail = save("bei_elecreceipt", "detailid", 401L);
        // With no accounts the rows come only from the numbers: row 2 has an empty number and row
        // 3 has FKD-003. The bill none has a single empty number.
        DynamicObject t = transferApply(null, cny, null, Arrays.asList(), "FKD-001", "FKD-002", "", "FKD-003");
        DynamicObject none = transferApply(null, cny, null, Arrays.asList(), "");

        FormView view = new FormView(BILL, new BillShowParameter(), new TransferApplyReceiptEditPlugin());
        view.open(t.getPkValue());
        // The whole-bill receipt lists both receipts, the one found by flag and the one found by
        // detail.
        view.invokeOperation("receipt");
        assertTrue(view.takeRecords().get(1).endsWith("list bei_elecreceipt filter (id in [" + byFlag.getPkValue() + ", " + byDetail.getPkValue() + "]) []"));
        // Row 1 (FKD-002) opens its receipt and passes the pay bill id as paybillids.
        view.selectRows(ENTRY, new int[]{1});
        view.invokeOperation("receiptentry");
        assertEquals("show bei_elecreceipt MainNewTabPage VIEW pk " + byDetail.getPkValue() + " params {paybillids=[" + linked.getPkValue() + "]}",
                view.takeRecords().get(1));
        // Row 3 finds its pay bill but no receipt, so only a tip is recorded; row 2 has no number
        // and must throw.
        view.selectRows(ENTRY, new int[]{3});
        view.invokeOperation("receiptentry");
        assertEquals("tip: 下游付款单未关联电子回单。", view.takeRecords().get(1));
        view.selectRows(ENTRY, new int[]{2});
        assertFails(() -> view.invokeOperation("receiptentry"));

        ListView list = new ListView(BILL, new ListShowParameter(), new TransferApplyReceiptListPlugin());
        list.open(Arrays.asList(t.getPkValue()));
        list.takeRecords();
        list.invokeOperation("receipt");
        // The list operation passes the pay bills of the selected bill in row order, FKD-001 then
        // FKD-002.
        assertTrue(list.takeRecords().get(1).contains("params {paybillids=[" + flagged.getPkValue() + ", " + linked.getPkValue()));
        // Selecting the bill whose only pay bill number is empty makes the list operation throw.
        list.select(Arrays.asList(none.getPkValue()));
        assertFails(() -> list.invokeOperation("receipt"));
    }

    /**
     * Passes only on a RuntimeException with exactly this message; a different message fails the
     * assertEquals, no exception gives an AssertionError, and checked exceptions cannot arise from
     * a Runnable.
     */
    private static void assertFails(Runnable r) {
        try {
            r.run();
        } catch (RuntimeException e) {
            assertEquals("下游付款单未关联电子回单。", e.getMessage());
            return;
        }
        throw new AssertionError("no error");
    }
}
