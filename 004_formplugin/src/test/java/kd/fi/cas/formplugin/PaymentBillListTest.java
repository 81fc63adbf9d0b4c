/*
 * Checks the payment bill list plug-in PaymentBillList by opening a ListView on cas_paybill and
 * comparing what the view logs with the expected record strings. seed() empties Store and Params,
 * then saves two orgs (init finished only for the first), two settlement types and an isdraft
 * parameter for the first org. bill() saves a bill with its number, status and org plus any extra
 * field pairs. open() sets custom parameters, the parent form and the filter columns before
 * opening. Each test then selects rows, clicks items, invokes operations, answers confirms or
 * closes shown forms, and reads the new records through shown(), which leaves out the row dumps.
 */
package kd.fi.cas.formplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.filter.FilterColumn;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Links;
import kd.bos.stub.Params;
import kd.bos.stub.Store;

/** The payment bill list run through the stand-in list view. */
public class PaymentBillListTest {
    /**
     * Form id of every bill these tests save, and of the list that hosts the plug-in.
     */
    private static final String PAY = "cas_paybill";
    private DynamicObject org1;
    private DynamicObject org2;
    private DynamicObject money;
    /**
     * The settlement type used for draft bills: the pay, trackdown, endorse and recbook checks
     * react to bills that carry it.
     */
    private DynamicObject draftSettle;

    @Before
    public void seed() {
        Store.reset();
        Params.clear();
        // Each record is saved and then loaded again through the pk returned by save, so later
        // fields refer to the loaded object.
        org1 = load("bos_org", save("bos_org", "name", "华东公司"));
        org2 = load("bos_org", save("bos_org", "name", "华南公司"));
        save("cas_cashmgtinit", "org", org1, "isfinishinit", true);
        money = load("bd_settlementtype", save("bd_settlementtype", "settlementtype", "0"));
        draftSettle = load("bd_settlementtype", save("bd_settlementtype", "settlementtype", "5"));
        // Only org1 has the cdm isdraft parameter, which decides whether the recbook and endorse
        // buttons are shown.
        Params.put("cdm", (Long) org1.getPkValue(), "isdraft", true);
    }

    private static Object save(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        // Returns the first value that SaveServiceHelper.save gives back, used by the tests as the
        // bill's pk in selections and in expected strings.
        return SaveServiceHelper.save(new DynamicObject[]{o})[0];
    }

    private static DynamicObject load(String entity, Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    private Object bill(String billno, String status, DynamicObject org, Object... kv) {
        // copyOf pads the six fixed values with nulls up to 6 + kv.length, and arraycopy fills the
        // tail; extra pairs of 2 values give an array of 8.
        Object[] all = Arrays.copyOf(new Object[]{"billno", billno, "billstatus", status, "org", org}, 6 + kv.length);
        System.arraycopy(kv, 0, all, 6, kv.length);
        return save(PAY, all);
    }

    /**
     * Unlike the varargs form, this one does not drain the log, so a test can read what opening
     * logged, such as the toolbar and filter changes.
     */
    private static ListView open(Map<String, Object> params, String parentFormId, List<FilterColumn> columns, Object... selected) {
        ListShowParameter p = new ListShowParameter();
        // Each map entry becomes a custom parameter; with the parent form id, it sets the mode the
        // plug-in uses to scope the list.
        params.forEach(p::setCustomParam);
        p.setParentFormId(parentFormId);
        ListView view = new ListView(PAY, p, new PaymentBillList());
        view.getFilterColumns().addAll(columns);
        view.open(Arrays.asList(selected));
        return view;
    }

    private static ListView open(Object... selected) {
        ListView view = open(Collections.emptyMap(), null, Collections.emptyList(), selected);
        view.takeRecords();
        return view;
    }

    /** What the view recorded since the last call, without the list's rows. */
    private static List<String> shown(ListView view) {
        return view.takeRecords().stream().filter(r -> !r.startsWith("row ")).collect(Collectors.toList());
    }

    /**
     * Keys and values alternate, so an odd count throws on kv[i + 1].
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @Test
    public void controlCenterAndAppHomeScopeTheListAndNarrowTheToolbar() {
        Object first = bill("P001", "C", org1);
        Object other = bill("P002", "C", org2);
        Object paid = bill("P003", "D", org1);
        // Opened from the control center with authOrgIds set to org2 and status C: the search for
        // org1 still yields only org2's bill, and the toolbar is narrowed.
        ListView center = open(map("isUnTreated", true, "authOrgIds", org2.getPkValue(), "status", "C"), "fca_control_index", Collections.emptyList());
        center.search(Collections.singletonList((Long) org1.getPkValue()));
        List<Object> rows = center.readRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        assertEquals(Collections.singletonList(other), rows);
        assertTrue(center.takeRecords().contains("hide [tblnew, tblsubmit, tblcopy, tblcheck, barinfochg, baritemap2, tblprint]"));
        // an app home shows the bills of the orgs where the user may view pay bills in that app
        long user = kd.bos.context.RequestContext.get().getCurrUserId();
        // User grants are given for cas on org1 and for fca on org2, so the cas home lists org1's
        // bills P001 and P003, and the fca home lists org2's P002.
        save("perm_userpermission", "user", user, "org", org1.getPkValue(), "app", "cas", "entity", PAY, "permitem", "47150e89000000ac");
        save("perm_userpermission", "user", user, "org", org2.getPkValue(), "app", "fca", "entity", PAY, "permitem", "47150e89000000ac");
        assertEquals(Arrays.asList(first, paid), open(map("appid", "cas"), "cas_apphome_grid", Collections.emptyList()).readRows()
                .stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
        assertEquals(Collections.singletonList(other), open(map("appid", "fca"), "fca_apphome", Collections.emptyList()).readRows()
                .stream().map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }

    @Test
    public void filterPanelCachesOrgsAndShowsDraftButtonsOnlyForDraftOrgs() {
        FilterColumn org = new FilterColumn("org.id");
        // The org column defaults to org1, which has isdraft, so opening first hides the draft
        // buttons and then shows them again.
        org.setDefaultValues(Collections.singletonList(org1.getPkValue()));
        FilterColumn status = new FilterColumn("billstatus");
        status.setDefaultValues(Collections.singletonList("C"));
        ListView view = open(Collections.emptyMap(), null, Arrays.asList(org, status));
        assertTrue(shown(view).containsAll(Arrays.asList("hide [recbook, endorse]", "show [recbook, endorse]")));
        // Searching org2, which has no isdraft, does not show them, and an empty search does not
        // hide them either.
        view.search(Collections.singletonList((Long) org2.getPkValue()));
        assertFalse(shown(view).contains("show [recbook, endorse]"));
        view.search(Collections.emptyList());
        assertFalse(shown(view).contains("hide [recbook, endorse]"));
        // With isTrack, the filter defaults are cleared, as the logged filter string with empty
        // lists shows.
        ListView track = open(map("isTrack", true), null, Arrays.asList(new FilterColumn("org.id"), status));
        assertTrue(shown(track).contains("filter [org.id=[], billstatus=[]]"));
    }

    @Test
    public void newBillsAndExistingBillsOpenInTheirForms() {
        // A bill of this bill type opens its number link in the synonym form with a caption, while
        // copy opens the base form.
        Object syn = bill("P001", "C", org1, "billtype", load("bos_billtype", save("bos_billtype", "id", 900002L)));
        ListView view = open();
        view.clickItem("tblnew4syn", null);
        assertEquals("show cas_paybill_synonym MainNewTabPage ADDNEW params {paymentType=SYN}", shown(view).get(0));
        view.clickItem("tblnew4cash", null);
        assertEquals("show cas_paybill_cash MainNewTabPage ADDNEW params {paymentType=CASH}", shown(view).get(0));
        view.clickLink("billno", syn);
        assertEquals("show cas_paybill_synonym MainNewTabPage EDIT pk " + syn + " caption 同名转账 params {showConer=true}", shown(view).get(0));
        view.select(Collections.singletonList(syn));
        view.invokeOperation("copy");
        assertEquals("show cas_paybill MainNewTabPage ADDNEW pk " + syn + " params {operate=COPY}", shown(view).get(0));
    }

    @Test
    public void deletingCollaborationBillsAsksFirstAndSettledBillsAreGuarded() {
        // A bill sourced from cas_recbill with hotaccount "1" makes delete ask first; answering
        // yes passes delrecpay=1 to delete.
        Object collab = bill("P009", "A", org1, "sourcebilltype", "cas_recbill", "hotaccount", "1");
        Object settled = bill("P005", "C", org1);
        // A settle record of P005 with an entry not written off makes unaudit fail with an error,
        // and the operation is cancelled.
        save("ap_settlerecord", "mainbillentity", PAY, "mainbillid", settled, "iswrittenoff", "0");
        DynamicObject record = load("ap_settlerecord", Store.get().records("ap_settlerecord").keySet().iterator().next());
        record.getDynamicObjectCollection("entry").addNew().set("e_hadwrittenoff", "0");
        SaveServiceHelper.save(new DynamicObject[]{record});
        ListView view = open(collab);
        view.clickItem("tbldel", "delete");
        assertEquals("confirm CONFIRM_DEL_CALLBACK YesNo: P009付款单由内部收付协同业务自动生成，是否确认删除？", shown(view).get(0));
        view.answerConfirm("CONFIRM_DEL_CALLBACK", MessageBoxResult.Yes);
        assertEquals("operation delete {delrecpay=1} done [" + collab + "]", shown(view).get(0));
        view.select(Collections.singletonList(settled));
        view.invokeOperation("unaudit");
        assertEquals(Arrays.asList("error: 【P005】已存在结算记录，导致操作失败。如需继续执行操作，请先反结算。", "operation unaudit cancelled"), shown(view));
    }

    @Test
    public void payChecksDraftSettlementsAndOpensTheConfirmDialogs() {
        // Per-org cas parameters for org1 and org2 differ, and they steer the pay item: picking a
        // draft, opening the different-amount form, or refusing a selection that mixes both orgs.
        Params.put("cas", (Long) org1.getPkValue(), "cs1046", Collections.singletonList("3"));
        Params.put("cas", (Long) org2.getPkValue(), "cs122", true);
        DynamicObject cny = load("bd_currency", save("bd_currency", "number", "CNY"));
        Object draftBill = bill("P002", "C", org1, "settletype", draftSettle);
        Object plain = bill("P001", "C", org1, "settletype", money, "dpcurrency", cny, "basecurrency", cny, "actpayamt", new BigDecimal(100));
        Object needsDraft = bill("P007", "C", org2, "settletype", draftSettle, "dpcurrency", cny, "basecurrency", cny);
        DynamicObject b = load(PAY, plain);
        // The entry's actual amount equals the bill's actpayamt of 100, so plain goes to the modal
        // confirm form instead of a tip.
        b.getDynamicObjectCollection("entry").addNew().set("e_actamt", new BigDecimal(100));
        SaveServiceHelper.save(new DynamicObject[]{b});
        ListView view = open(draftBill);
        view.clickItem("tblpay", "pay");
        // A bill of org1 with the draft settlement type is refused and the click is cancelled.
        assertEquals(Arrays.asList("tip: P002 :结算方式类别为汇票的付款单不支持确认付款", "item tblpay cancelled"), shown(view));
        view.select(Collections.singletonList(needsDraft));
        view.clickItem("tblpay", "pay");
        assertTrue(shown(view).get(0).contains("callback CALLBACK_SELECTDRAFT"));
        // Closing the draft picker with pk 501 passes that id as draftids to pay for the org2
        // bill.
        view.closeShown("CALLBACK_SELECTDRAFT", Collections.singletonList(501L));
        assertEquals("operation pay {draftids=[501]} done [" + needsDraft + "]", shown(view).get(0));
        view.select(Collections.singletonList(plain));
        view.clickItem("tblpay", "pay");
        assertTrue(shown(view).get(0).startsWith("show cas_paybill_diffpay Modal"));
        view.select(Arrays.asList(plain, needsDraft));
        try {
            view.clickItem("tblpay", "pay");
            throw new AssertionError("mixed org options must be refused");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("所选单据存在多个付款资金组织系统参数"));
        }
    }

    @Test
    public void cancelPayAsksAboutVouchersAndSettlements() {
        // cs116 set to 3 on org1, together with a voucher made from the paid bill, makes cancel
        // pay ask first; the yes answer runs it, reloads one row and refreshes.
        Params.put("cas", (Long) org1.getPkValue(), "cs116", 3);
        Object paid = bill("P003", "D", org1);
        save("gl_voucher", "sourcebilltype", PAY, "sourcebill", paid);
        ListView view = open(paid);
        view.clickItem("tblcancelpay", null);
        assertEquals("confirm CONFIRM_CANCELPAY_CALLBACK YesNo: (P003)单据已经生成凭证,是否继续取消付款？", shown(view).get(0));
        view.answerConfirm("CONFIRM_CANCELPAY_CALLBACK", MessageBoxResult.Yes);
        List<String> done = shown(view);
        assertEquals(Arrays.asList("operation cancelpay done [" + paid + "]", "rows 1", "operation refresh done [" + paid + "]"), done);
        view.select(Collections.emptyList());
        view.clickItem("tblcancelpay", null);
        // With no selection, cancel pay shows only the select-data tip.
        assertEquals(Collections.singletonList("tip: 请选择要执行的数据!"), shown(view));
    }

    @Test
    public void resubmitDropsEmptyRowsThenSubmits() {
        Object saved = bill("P004", "A", org1);
        DynamicObject b = load(PAY, saved);
        // One entry of 80 and one of zero; resubmit removes the zero entry, and the bill then
        // moves from A to B.
        b.getDynamicObjectCollection("entry").addNew().set("e_payableamt", new BigDecimal(80));
        b.getDynamicObjectCollection("entry").addNew().set("e_payableamt", BigDecimal.ZERO);
        SaveServiceHelper.save(new DynamicObject[]{b});
        ListView view = open(saved);
        view.clickItem("tblbeforesubmit", null);
        DynamicObject after = load(PAY, saved);
        assertEquals("B", after.getString("billstatus"));
        assertEquals(1, after.getDynamicObjectCollection("entry").size());
    }

    @Test
    public void flowchartSettleRecordsDraftsAndBatchEntryOpen() {
        Object one = bill("P001", "C", org1);
        Object two = bill("P002", "C", org1);
        ListView view = open(one);
        // With one bill selected, the flowchart opens for it; settle records and drafts give tips
        // because none exist, and batch entry opens its own form.
        view.clickItem("barviewdiagram", null);
        assertEquals("show wf_viewflowchart NewWindow ADDNEW client {billId=" + one + "}", shown(view).get(0));
        view.clickItem("viewsettle", null);
        view.clickItem("viewdrafbill", null);
        view.clickItem("batchinput", null);
        assertEquals(Arrays.asList("tip: 暂无结算记录。", "tip: 暂无关联的票据记录。", "show cas_batchpaybill Modal EDIT"), shown(view));
        view.select(Arrays.asList(one, two));
        view.clickItem("viewsettle", null);
        view.clickItem("barviewdiagram", null);
        // Two selections give the single-row tip for settle records and the select-data tip for
        // the flowchart.
        assertEquals(Arrays.asList("tip: 请选择单条数据联查！", "tip: 请选择要执行的数据!"), shown(view));
    }

    @Test
    public void commitToBankWaitsForTheSignature() {
        // Marking beforecommitbe as signed in the metadata makes commit-to-bank ask for a
        // signature first and cancel the click.
        EntityMetadataCache.getDataEntityType("cas_paybill").getSignedOperations().add("beforecommitbe");
        Object one = bill("P001", "C", org1);
        ListView view = open(one);
        view.clickItem("tblcommitbe", "commitbe");
        assertEquals(Arrays.asList("sign asked signbeforecommitbe {ishasright=true}", "item tblcommitbe cancelled"), shown(view));
        // The signature callback runs beforecommitbe with sign flags and then commitbe on the
        // bill.
        view.signed("signbeforecommitbe", true, "sig", "P001");
        List<String> done = shown(view);
        assertTrue(done.get(0).startsWith("operation beforecommitbe {ishasright=true, signCallbackFlag=true, signFirstSave=false"));
        assertTrue(done.contains("operation commitbe done [" + one + "]"));
    }

    @Test
    public void trackdownOpensTargetsInEditStatusForDraftSettlements() {
        Object draft = bill("P002", "C", org1, "settletype", draftSettle);
        Object plain = bill("P001", "C", org1, "settletype", money);
        ListView view = open(draft);
        view.invokeOperation("trackdown");
        // Only the bill with the draft settlement type passes botp_track_edit_status to trackdown.
        assertEquals("operation trackdown {botp_track_edit_status=true} done [" + draft + "]", shown(view).get(0));
        view.select(Collections.singletonList(plain));
        view.invokeOperation("trackdown");
        assertEquals("operation trackdown done [" + plain + "]", shown(view).get(0));
    }

    @Test
    public void chargeBackOpensTheReasonFormAndVoidAsksFirst() {
        Object one = bill("P001", "C", org1);
        Object two = bill("P002", "C", org1);
        ListView view = open(one);
        view.invokeOperation("chargeback");
        List<String> first = shown(view);
        // Chargeback runs with strict validation and then opens the reason form with its callback;
        // chargeback without a reason writes an automatic reason at once.
        assertEquals("operation chargeback {strictvalidation=true} done [" + one + "]", first.get(0));
        assertEquals("show cas_chargeback NonModal ADDNEW params {billid=[" + one + "], operateKey=chargeback} callback CALLBACK_CHARGEBACK", first.get(1));
        view.invokeOperation("chargebacknoreason");
        assertTrue(shown(view).contains("operation chargebackwrite {billid=[" + one + "], reason=自动退单, entityname=cas_paybill, operateKey=chargeback} done [" + one + "]"));
        view.invokeOperation("invalid");
        // Void asks with OK/Cancel; yes passes cancellation=yes, and more than one selected bill
        // gives a tip instead.
        assertEquals("confirm cancellation OKCancel: 作废选中记录后,将无法恢复,确认要作废该记录吗？", shown(view).get(0));
        view.answerConfirm("cancellation", MessageBoxResult.Yes);
        assertEquals("operation invalid {cancellation=yes} done [" + one + "]", shown(view).get(0));
        view.select(Arrays.asList(one, two));
        view.invokeOperation("invalid");
        assertEquals("tip: 作废仅支持对单张单据处理，请修改选择范围。", shown(view).get(0));
    }

    @Test
    public void endorseAndDraftRegistrationCheckTheBillInOrder() {
        // The endorsable bill holds a receivable draft, so endorse runs while recbook tells the
        // user to endorse instead.
        DynamicObject recDraft = load("cdm_draftbillf7", save("cdm_draftbillf7", "rptype", "receivebill"));
        Object endorsable = bill("P002", "C", org1, "settletype", draftSettle);
        DynamicObject b = load(PAY, endorsable);
        b.getDynamicObjectCollection("draftbill").addNew().set("fbasedataid", recDraft);
        SaveServiceHelper.save(new DynamicObject[]{b});
        Object registered = bill("P006", "C", org1, "settletype", draftSettle);
        // A linked payable draft bill makes recbook report that registration is already done.
        Links.add(PAY, registered, "cdm_payablebill", save("cdm_payablebill", "billstatus", "A"));
        Object fresh = bill("P011", "C", org1, "settletype", draftSettle);
        Object plain = bill("P001", "C", org1, "settletype", money);
        ListView view = open(endorsable);
        view.invokeOperation("endorse");
        assertEquals("operation endorse done [" + endorsable + "]", shown(view).get(0));
        view.invokeOperation("recbook");
        assertEquals("tip: 付款单已选择相关应收票据，请进行背书处理！", shown(view).get(0));
        view.select(Collections.singletonList(plain));
        view.invokeOperation("endorse");
        // A bill of the money settlement type cannot be endorsed.
        assertTrue(shown(view).get(0).startsWith("tip: 背书仅适应结算方式类型是承兑汇票、支票或本票"));
        view.select(Collections.singletonList(registered));
        view.invokeOperation("recbook");
        assertEquals("tip: 付款单已进行开票登记！", shown(view).get(0));
        view.select(Collections.singletonList(fresh));
        view.invokeOperation("recbook");
        // A draft-settled bill with no drafts and no link passes on to the recbook operation.
        assertEquals("operation recbook done [" + fresh + "]", shown(view).get(0));
    }

    @Test
    public void supplementaryContractOpensForPartPaymentTypesOnly() {
        // Only a payment type with ispartpayment opens the contract form; status J fails the
        // status check first.
        Object part = bill("P001", "C", org1, "paymenttype", load("cas_paymenttype", save("cas_paymenttype", "ispartpayment", true)));
        Object whole = bill("P002", "C", org1, "paymenttype", load("cas_paymenttype", save("cas_paymenttype", "ispartpayment", false)));
        Object dead = bill("P012", "J", org1);
        ListView view = open(part);
        view.invokeOperation("supplecontract");
        assertTrue(shown(view).contains("show cas_paybill_contract MainNewTabPage ADDNEW pk " + part + " caption 付款单 params {op_supplecontract=supplecontract}"));
        view.select(Collections.singletonList(whole));
        view.invokeOperation("supplecontract");
        assertTrue(shown(view).contains("error: 此单据付款类型没有参与应付结算,不能进行此操作"));
        view.select(Collections.singletonList(dead));
        view.invokeOperation("supplecontract");
        assertTrue(shown(view).contains("error: 单据状态不符合,不能进行此操作"));
    }

    @Test
    public void paymentAndReceiptInfoChangesAndTheirTracking() {
        Object one = bill("P001", "C", org1, "matchflag", "0");
        Object busy = bill("P008", "C", org1, "matchflag", "0");
        // A change bill of P008 that is not cash-confirmed marks it as mid-change, so a new change
        // is refused and tracking opens that change bill.
        save("cas_paychgbill", "sourcebillid", busy, "sourcetype", PAY, "chgtype", "paychg", "iscashconfirm", "0");
        ListView view = open(one);
        view.invokeOperation("paypushchg");
        // The record at index 0 comes from the operation itself; the form shown for it follows at
        // index 1.
        assertEquals("show cas_paychgbill_paychg MainNewTabPage ADDNEW params {sourceId=" + one
                + ", sourceType=cas_paybill, sourceAction=payAction, changeCause=null}", shown(view).get(1));
        view.invokeOperation("recpushchg");
        assertTrue(shown(view).get(1).startsWith("show cas_changemodeselection Modal ADDNEW"));
        // Closing the mode picker with group A and a cause opens the receipt change form.
        view.closeShown("KEY_CHANGECHG_CALLBACK", map("btnGroup", "A", "changeCause", "账号错误"));
        assertTrue(shown(view).get(0).startsWith("show cas_paychgbill_recchg MainNewTabPage ADDNEW"));
        view.invokeOperation("trackdownchgbill");
        // P001 has no change bill, so tracking shows a tip.
        assertTrue(shown(view).contains("tip: 此单无变更单"));
        view.select(Collections.singletonList(busy));
        view.invokeOperation("paypushchg");
        assertEquals("tip: 该单据正在变更支付信息流程中，无法再次变更。", shown(view).get(1));
        view.invokeOperation("trackdownchgbill");
        assertTrue(shown(view).get(1).startsWith("show cas_paychgbill_paychg NonModal"));
    }

    @Test
    public void urgentMarksTellTheirSuccessAndPayRefreshesTheList() {
        Object one = bill("P001", "C", org1);
        ListView view = open(one);
        view.invokeOperation("urgentpay");
        // Urgent pay reloads the rows and reports success, and the bank status sync reloads and
        // refreshes, but a change push does not reload rows.
        assertEquals(Arrays.asList("operation urgentpay done [" + one + "]", "rows 1", "success: 加急成功"), shown(view));
        view.invokeOperation("syncbankbillstatus");
        assertEquals(Arrays.asList("operation syncbankbillstatus done [" + one + "]", "rows 1", "operation refresh done [" + one + "]"), shown(view));
        view.invokeOperation("paypushchg");
        assertFalse(shown(view).contains("rows 1"));
    }
}
