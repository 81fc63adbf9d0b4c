/*
 * Each test seeds a fresh in-memory store with orgs 100 and 200, currency 2 and four agent-pay
 * bills. Bills 11 and 12 are status C with vouchers in org 100, bill 13 is status C in a different
 * currency in org 200, and bill 15 is status A, made from a daily reimbursement with source id
 * 9001. Each test then opens the list with AgentPayBillList plus a probe plug-in, drives clicks
 * and operations, and checks the view's recorded actions from takeRecords along with the stored
 * bills.
 */
package kd.fi.cas.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.cache.AppCache;
import kd.bos.filter.FilterColumn;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Links;
import kd.bos.stub.Params;
import kd.bos.stub.Store;

/** The agent-pay bill list run through the stand-in list view. */
public class AgentPayBillListTest {
    private static final String BILL = "cas_agentpaybill";
    /**
     * Filled by the probe with each operation key and its option variables; JUnit builds a new
     * instance for every test method, so each test starts with an empty list.
     */
    private final List<String> options = new ArrayList<>();

    @Before
    public void seed() {
        // Clears the shared store and parameters so the bills and settings of one test never reach
        // the next.
        Store.reset();
        Params.clear();
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("id", 100L);
        DynamicObject hk = BusinessDataServiceHelper.newDynamicObject("bos_org");
        hk.set("id", 200L);
        DynamicObject usd = BusinessDataServiceHelper.newDynamicObject("bd_currency");
        usd.set("id", 2L);
        SaveServiceHelper.save(new DynamicObject[]{org, hk, usd});
        // Sets app parameter cs1046 to "1" for org 200, the org of bill 13.
        Params.put("cas", 200L, "cs1046", "1");
        // Bills 11 and 12 both have vouchers and one entry row each, of 300 and 80.
        for (Object[] v : new Object[][]{{11L, "2024-05-01", 300}, {12L, "2024-05-03", 80}}) {
            DynamicObject voucher = bill((Long) v[0], "C", org, (String) v[1]);
            voucher.set("isvoucher", true);
            save(voucher, (Integer) v[2]);
        }
        DynamicObject diff = bill(13L, "C", hk, "2024-05-02");
        // Bill 13's currency, payamount, dpamt and agreedrate reappear in the params of the
        // different-currency pay dialog.
        diff.set("isdiffcur", true);
        diff.set("dpcurrency", usd);
        diff.set("payamount", new BigDecimal("500"));
        diff.set("dpamt", new BigDecimal("70"));
        diff.set("agreedrate", new BigDecimal("7.1"));
        save(diff, 500);
        DynamicObject repay = bill(15L, "A", org, "2024-05-04");
        // Amount -1 adds no row, so the only entry carries sourcebillid 9001, which names the
        // cache key checked by the repay test.
        repay.set("sourcebilltype", "er_dailyreimbursebill");
        repay.getDynamicObjectCollection("entry").addNew().set("sourcebillid", 9001L);
        save(repay, -1);
    }

    private static DynamicObject bill(Long id, String status, DynamicObject org, String bizdate) {
        DynamicObject b = BusinessDataServiceHelper.newDynamicObject(BILL);
        b.set("id", id);
        // Id 11 gives billno DF-011, the number quoted in the messages and in the signature call.
        b.set("billno", "DF-0" + id);
        b.set("billstatus", status);
        b.set("org", org);
        b.set("bizdate", kd.bos.stub.Values.toDate(bizdate));
        return b;
    }

    /** Stores the bill with one entry row of this plain amount (none when negative). */
    private static DynamicObject save(DynamicObject b, int amount) {
        // Zero still adds a row; only negatives skip it.
        if (amount >= 0) {
            b.getDynamicObjectCollection("entry").addNew().set("e_amount", new BigDecimal(amount));
        }
        SaveServiceHelper.save(new DynamicObject[]{b});
        return b;
    }

    /** The list with the plug-in and a probe that records each operation's option. */
    private ListView list(Object... selected) {
        // The probe plug-in records the key and option variables of each operation about to run,
        // and the tests read them from options.
        ListView view = new ListView(BILL, new ListShowParameter(), new AgentPayBillList(), new AbstractFormPlugin() {
            @Override
            public void beforeDoOperation(BeforeDoOperationEventArgs args) {
                AbstractOperate op = (AbstractOperate) args.getSource();
                options.add(op.getOperateKey() + " " + op.getOption().getVariables());
            }
        });
        view.open(Arrays.asList(selected));
        // The records from opening are taken and dropped, so each test's first takeRecords shows
        // only its own steps.
        view.takeRecords();
        return view;
    }

    @Test
    public void trackedListDropsDefaultFiltersAndSortsNewestFirst() {
        ListShowParameter param = new ListShowParameter();
        // With isTrack set, the list clears the org and billstatus default values, as the first
        // record shows.
        param.setCustomParam("isTrack", true);
        ListView view = new ListView(BILL, param, new AgentPayBillList());
        view.getFilterColumns().add(new FilterColumn("org.id"));
        view.getFilterColumns().get(0).setDefaultValues(100L);
        view.getFilterColumns().add(new FilterColumn("billstatus"));
        view.getFilterColumns().get(1).setDefaultValues("C");
        view.open(Collections.emptyList());
        List<String> records = view.takeRecords();
        assertEquals("filter [org.id=[], billstatus=[]]", records.get(0));
        // bizdate desc, then org desc: 15 (05-04), 12 (05-03), 13 (05-02), 11 (05-01)
        assertEquals(Arrays.asList(15L, 12L, 13L, 11L), view.readRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }

    @Test
    public void newBillsCarryTheirTypeAndApprovedBillsOpenTheApprovalPage() {
        ListView view = list();
        // Clicking salary with nothing selected opens a new bill carrying billtype salary.
        view.clickItem("salary", null);
        assertEquals("show cas_agentpaybill MainNewTabPage ADDNEW params {billtype=salary}", view.takeRecords().get(0));
        // An approval record whose businesskey is bill 12's id makes that bill's billno link open
        // the approval page; bill 11 has no such record and opens for edit.
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("wf_approvalrecord");
        record.set("businesskey", "12");
        SaveServiceHelper.save(new DynamicObject[]{record});
        view.clickLink("billno", 12L);
        assertEquals(Collections.singletonList("show cas_dailyapprove_pc MainNewTabPage EDIT params {PkId=12, EntityName=cas_agentpaybill} callback "),
                view.takeRecords());
        view.clickLink("billno", 11L);
        assertEquals(Collections.singletonList("show cas_agentpaybill MainNewTabPage EDIT pk 11"), view.takeRecords());
    }

    @Test
    public void cancelPayAsksAboutVouchers() {
        ListView view = list();
        // With no selection, the plug-in only shows a tip.
        view.clickItem("tblcanclepay", null);
        assertEquals(Collections.singletonList("tip: 请选择要执行的数据!"), view.takeRecords());
        view.select(Arrays.asList(11L, 12L));
        view.clickItem("tblcanclepay", null);
        // With two voucher bills selected, the confirm counts them.
        assertTrue(view.takeRecords().get(0).startsWith("confirm CONFIRM_CANCELPAY_CALLBACK YesNo: 存在2个已生成凭证的单据"));
        view.select(Collections.singletonList(11L));
        view.clickItem("tblcanclepay", null);
        // With one voucher bill selected, the confirm names its billno.
        assertEquals("confirm CONFIRM_CANCELPAY_CALLBACK YesNo: (DF-011)单据已经生成凭证,是否继续取消付款？", view.takeRecords().get(0));
        view.answerConfirm("CONFIRM_CANCELPAY_CALLBACK", MessageBoxResult.Yes);
        // Answering Yes runs cancelpay and then refresh on the same row.
        assertEquals(Arrays.asList("operation cancelpay done [11]", "operation refresh done [11]"), view.takeRecords());
        view.select(Collections.singletonList(13L));
        // Bill 13 has no voucher, so cancelpay runs at once without a confirm.
        view.clickItem("tblcanclepay", null);
        assertEquals("operation cancelpay done [13]", view.takeRecords().get(0));
    }

    @Test
    public void resubmitDropsEntriesWithoutAmount() {
        // Bill 14 is encrypted and has one encrypted-amount row and one plain-amount row; bill 16
        // is plain, with a plain row, an empty encrypted row and an encrypted row.
        DynamicObject secret = bill(14L, "B", null, "2024-05-02");
        secret.set("isencryption", true);
        DynamicObjectCollection rows = secret.getDynamicObjectCollection("entry");
        rows.addNew().set("e_encryptamount", "MTAwLjAw");
        rows.addNew().set("e_amount", new BigDecimal("20"));
        DynamicObject plain = bill(16L, "A", null, "2024-05-04");
        plain.getDynamicObjectCollection("entry").addNew().set("e_amount", new BigDecimal("50"));
        plain.getDynamicObjectCollection("entry").addNew().set("e_encryptamount", "");
        plain.getDynamicObjectCollection("entry").addNew().set("e_encryptamount", "MzAuMDA=");
        SaveServiceHelper.save(new DynamicObject[]{secret, plain});
        ListView view = list();
        view.clickItem("tblbeforesubmit", null);
        assertEquals(Collections.singletonList("tip: 请选择要执行的数据!"), view.takeRecords());
        view.select(Arrays.asList(14L, 16L));
        view.clickItem("tblbeforesubmit", null);
        // beforesubmit runs for both bills and is followed by submit.
        assertEquals(Arrays.asList("operation beforesubmit done [14, 16]", "operation submit done [14, 16]"), view.takeRecords());
        // the encrypted bill counts only its encrypted amounts; the plain one keeps a row with either
        assertEquals("[MTAwLjAw]", Store.get().loadById(BILL, 14L).getDynamicObjectCollection("entry").stream()
                .map(r -> r.getString("e_encryptamount")).collect(Collectors.toList()).toString());
        // Of bill 16's three rows, the one with an empty encrypted amount and no plain amount is
        // gone.
        assertEquals(2, Store.get().loadById(BILL, 16L).getDynamicObjectCollection("entry").size());
        // Submit moved bill 16 from status A to B.
        assertEquals("B", Store.get().loadById(BILL, 16L).getString("billstatus"));
    }

    @Test
    public void chargeBackAndVoidWorkOnOneBill() {
        ListView view = list(11L, 12L);
        view.invokeOperation("chargeback");
        view.invokeOperation("invalid");
        // With two rows selected, both operations show a tip and are cancelled.
        assertEquals(Arrays.asList("tip: 退单仅支持对单张单据处理，请修改选择范围。", "operation chargeback cancelled",
                "tip: 作废仅支持对单张单据处理，请修改选择范围。", "operation invalid cancelled"), view.takeRecords());
        view.select(Collections.singletonList(11L));
        view.invokeOperation("chargeback");
        // The chargeback dialog is the second record and is given the bill id.
        assertEquals("show cas_chargeback NonModal ADDNEW params {billid=11} callback CALLBACK_CHARGEBACK", view.takeRecords().get(1));
        Map<String, Object> reason = new HashMap<>();
        reason.put("billid", 11L);
        reason.put("reason", "收款账号有误");
        // Closing the dialog runs chargebackwrite with the returned values plus entityname, and
        // the list refresh after it is kept.
        view.closeShown("CALLBACK_CHARGEBACK", reason);
        assertEquals(Arrays.asList("operation chargebackwrite {billid=11, reason=收款账号有误, entityname=cas_agentpaybill} done [11]",
                "refresh after chargebackwrite kept"), view.takeRecords());
        // The probe saw the same variables, so they reached the operation's option.
        assertEquals("chargebackwrite {billid=11, reason=收款账号有误, entityname=cas_agentpaybill}", options.get(options.size() - 1));
        view.invokeOperation("invalid");
        // Void on one row asks for confirmation first; answering Yes adds cancellation=yes to the
        // operation's variables.
        assertEquals("confirm cancellation OKCancel: 作废选中记录后,将无法恢复,确认要作废该记录吗？", view.takeRecords().get(0));
        view.answerConfirm("cancellation", MessageBoxResult.Yes);
        assertEquals(Collections.singletonList("operation invalid {cancellation=yes} done [11]"), view.takeRecords());
    }

    @Test
    public void repayMarksTheReimbursementOnlyForOneBillAndReceiptNeedsOneRow() {
        ListView view = list(15L, 11L);
        view.invokeOperation("repay");
        view.invokeOperation("receipt");
        // Repay and receipt are both refused for two rows, and the refused repay sets no cache
        // entry.
        assertEquals(Arrays.asList("tip: 失败重付仅支持对单张单据处理，请修改选择范围。", "operation repay cancelled",
                "tip: 请选择一条记录进行联查回单操作！", "operation receipt cancelled"), view.takeRecords());
        assertNull(AppCache.get("fi.cas.app.cache").get("cas_agentpaybill_repay_9001", String.class));
        view.select(Collections.singletonList(15L));
        view.invokeOperation("repay");
        view.invokeOperation("payagain");
        assertEquals(Arrays.asList("operation repay done [15]", "operation payagain done [15]", "success: 失败重付成功！"), view.takeRecords());
        // After repay on bill 15 alone, the cache entry named after its entry's source id 9001
        // holds true.
        assertEquals("true", AppCache.get("fi.cas.app.cache").get("cas_agentpaybill_repay_9001", String.class));
    }

    @Test
    public void payOfADifferentCurrencyBillGoesThroughItsDialog() {
        ListView view = list();
        // attempts tries pay with no row and then with bills 13 and 11, and both end in an
        // exception message.
        assertEquals(Arrays.asList("error box: 请选择要执行的数据!", "error box: 存在异币种需要确认付款的单据，不能批量确认付款。"),
                attempts(view, 2));
        view.select(Collections.singletonList(13L));
        view.clickItem("tblpay", "pay");
        // Bill 13 alone opens the different-currency pay dialog with its currency id and amounts,
        // and the toolbar click is cancelled.
        assertEquals(Arrays.asList("show cas_agentpaybill_diffpay Modal ADDNEW params {dpcurrency=2, payamount=500, payamt=70, agreedrate=7.1, "
                + "agreedquotation=} callback KEY_DIFFPAY_CALLBACK", "item tblpay cancelled"), view.takeRecords());
        Map<String, Object> back = new HashMap<>();
        back.put("agreedrate", 7.1);
        back.put("dpamt", 70);
        back.put("fee", 2);
        back.put("agreedquotation", "0");
        // The dialog's returned values become the pay operation's variables, and a refresh
        // follows.
        view.closeShown("KEY_DIFFPAY_CALLBACK", back);
        assertEquals(Arrays.asList("operation pay {agreedrate=7.1, dpamt=70, fee=2, agreedquotation=0} done [13]", "operation refresh done [13]"),
                view.takeRecords());
        // size - 2 skips the refresh, which the probe records last.
        assertEquals("pay {agreedrate=7.1, dpamt=70, fee=2, agreedquotation=0}", options.get(options.size() - 2));
    }

    /** Pay clicks that the plug-in refuses by throwing: with no row, then with a batch holding a different-currency bill. */
    private static List<String> attempts(ListView view, int n) {
        List<String> out = new ArrayList<>();
        // n picks how many of these two selections are tried, in order.
        List<List<Long>> selections = Arrays.asList(Collections.emptyList(), Arrays.asList(13L, 11L));
        for (int i = 0; i < n; i++) {
            view.select(new ArrayList<>(selections.get(i)));
            try {
                view.clickItem("tblpay", "pay");
            } catch (RuntimeException e) {
                out.add("error box: " + e.getMessage());
            }
        }
        return out;
    }

    @Test
    public void commitToBankWaitsForTheSignature() {
        ListView view = list(11L);
        view.clickItem("tblcommitbe", "commitbe");
        // commitbe first asks for a signature and cancels the click.
        assertEquals(Arrays.asList("sign asked signbeforecommitbe {ishasright=true}", "item tblcommitbe cancelled"), view.takeRecords());
        // Signing succeeds with a signature map and billno DF-011, after which commitbe runs as
        // the second record.
        view.signed("signbeforecommitbe", true, Collections.singletonMap("signature", "c2lnbmVk"), "DF-011");
        assertEquals("operation commitbe done [11]", view.takeRecords().get(1));
        // The sign result is added as JSON and the billno as clearResult, next to the sign flags.
        assertEquals("beforecommitbe {ishasright=true, signCallbackFlag=true, signFirstSave=false, "
                + "signResult={\"signature\":\"c2lnbmVk\"}, clearResult=DF-011}", options.get(options.size() - 2));
    }

    @Test
    public void payInfoChangeOpensForAuditedOrRepayDrafts() {
        // A paychg change bill for bill 12, with iscashconfirm 0, marks that bill as already in a
        // change flow.
        DynamicObject chg = BusinessDataServiceHelper.newDynamicObject("cas_paychgbill");
        chg.set("sourcebillid", 12L);
        chg.set("sourcetype", BILL);
        chg.set("chgtype", "paychg");
        chg.set("iscashconfirm", "0");
        SaveServiceHelper.save(new DynamicObject[]{chg});
        ListView view = list(11L, 12L);
        // Four selections in turn: two rows, then bill 15 (status A, not yet a repay draft), then
        // bill 12 (change in progress), then bill 11; these match the four expected outputs.
        for (Long[] rows : new Long[][]{{11L, 12L}, {15L}, {12L}, {11L}}) {
            view.select(Arrays.asList((Object[]) rows));
            view.invokeOperation("paypushchg");
        }
        // Operation records are filtered out so that only tips and shown pages are compared.
        List<String> shown = view.takeRecords().stream().filter(r -> !r.startsWith("operation")).collect(Collectors.toList());
        assertEquals(Arrays.asList("tip: 请选择单条数据进行支付信息变更！", "tip: 已审核状态或者失败重付生成暂存的单据才能进行付款信息变更。",
                "tip: 该单据正在变更支付信息流程中，无法再次变更。", "show cas_paychgbill_paychg MainNewTabPage ADDNEW params {sourceId=11, "
                        + "sourceType=cas_agentpaybill, sourceAction=payAction, changeCause=null, selectEntryRows=null}"), shown);
        // a draft made by re-pay from a bill with a repaid row may change too
        DynamicObject src = Store.get().loadById(BILL, 11L);
        // Both the repaid flag on bill 11's first row and the link from 11 to 15 are set before
        // bill 15 is tried again.
        src.getDynamicObjectCollection("entry").get(0).set("e_isrepaid", true);
        SaveServiceHelper.save(new DynamicObject[]{src});
        Links.add(BILL, 11L, BILL, 15L);
        view.select(Collections.singletonList(15L));
        view.invokeOperation("paypushchg");
        assertTrue(view.takeRecords().get(1).startsWith("show cas_paychgbill_paychg MainNewTabPage ADDNEW params {sourceId=15,"));
    }

    @Test
    public void receiptInfoChangeChoosesEntriesThenMode() {
        ListView view = list(11L);
        view.invokeOperation("recpushchg");
        // Bill 11 has a single entry row, so it goes straight to the change-mode dialog.
        assertTrue(view.takeRecords().get(1).startsWith("show cas_changemodeselection Modal ADDNEW params {sourceId=11,"));
        Map<String, Object> mode = new HashMap<>();
        // btnGroup B with a cause saves a paychg change bill and shows a success message.
        mode.put("btnGroup", "B");
        mode.put("changeCause", "付款账户变更");
        view.closeShown("KEY_CHANGECHG_CALLBACK", mode);
        assertEquals(Collections.singletonList("success: 变更单保存成功。"), view.takeRecords());
        assertEquals("paychg", Store.get().load("cas_paychgbill", null, "id").get(0).getString("chgtype"));

        // A second row of 20 on bill 12 makes it open the entry chooser first.
        save(Store.get().loadById(BILL, 12L), 20);
        view.select(Collections.singletonList(12L));
        view.invokeOperation("recpushchg");
        assertEquals("show cas_chooseagententry Modal ADDNEW params {billFormId=cas_agentpaybill, chooseBillId=12} "
                + "callback KEY_CHOOSEENTRY_CALLBACK", view.takeRecords().get(1));
        Map<String, Object> chosen = new HashMap<>();
        // The chosen entry ids are passed on to the change-mode dialog.
        chosen.put("selectEntryRows", new LinkedHashSet<>(Collections.singletonList(7L)));
        view.closeShown("KEY_CHOOSEENTRY_CALLBACK", chosen);
        assertTrue(view.takeRecords().get(0).contains("selectEntryRows=[7]"));
        // btnGroup A opens the receipt-change page with the cause and the chosen rows.
        mode.put("btnGroup", "A");
        mode.put("selectEntryRows", new JSONArray(Collections.singletonList(7L)));
        view.closeShown("KEY_CHANGECHG_CALLBACK", mode);
        assertEquals(Collections.singletonList("show cas_paychgbill_recchg MainNewTabPage ADDNEW params {sourceId=12, sourceType=cas_agentpaybill, "
                + "sourceAction=recAction, changeCause=付款账户变更, selectEntryRows=[7]}"), view.takeRecords());

        DynamicObject paid = Store.get().loadById(BILL, 13L);
        // Status D is outside the allowed statuses, so receipt change is refused with a tip.
        paid.set("billstatus", "D");
        SaveServiceHelper.save(new DynamicObject[]{paid});
        view.select(Collections.singletonList(13L));
        view.invokeOperation("recpushchg");
        assertEquals("tip: 暂存、已提交、已审核状态或者失败重付生成暂存的单据才能进行收款信息变更。", view.takeRecords().get(1));
    }

    @Test
    public void trackChangeBillsOpensTheOneOrTheList() {
        ListView view = list(11L);
        view.invokeOperation("trackdownchgbill");
        // With no change bill, the operation only shows a tip.
        assertEquals("tip: 此单无变更单", view.takeRecords().get(1));
        for (String type : new String[]{"recchg", "paychg"}) {
            DynamicObject chg = BusinessDataServiceHelper.newDynamicObject("cas_paychgbill");
            chg.set("sourcebillid", 11L);
            chg.set("chgtype", type);
            SaveServiceHelper.save(new DynamicObject[]{chg});
            // In the first pass there is one recchg bill, which opens by itself; the second pass
            // adds a paychg bill, and with two change bills the list of them opens.
            view.invokeOperation("trackdownchgbill");
            String shown = view.takeRecords().get(1);
            assertTrue(shown, "recchg".equals(type) ? shown.startsWith("show cas_paychgbill_recchg NonModal ADDNEW pk ")
                    : shown.contains("list cas_paychgbill filter [(id in [") && shown.contains("MainNewTabPage VIEW"));
        }
    }

    @Test
    public void urgentAndPaymentOperationsRefreshTheList() {
        ListView view = list(11L);
        for (String op : new String[]{"urgentpay", "cancelurgentpay", "syncbankbillstatus"}) {
            // Each operation runs on bill 11 and is followed by a refresh; only the two urgent
            // operations show a success message.
            view.invokeOperation(op);
        }
        assertEquals(Arrays.asList("operation urgentpay done [11]", "success: 加急成功", "operation refresh done [11]",
                "operation cancelurgentpay done [11]", "success: 取消加急成功", "operation refresh done [11]",
                "operation syncbankbillstatus done [11]", "operation refresh done [11]"), view.takeRecords());
    }
}
