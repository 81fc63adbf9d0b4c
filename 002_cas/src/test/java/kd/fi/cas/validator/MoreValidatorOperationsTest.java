/*
 * Checks more validators through OperationServiceHelper using local helpers instead of the shared
 * ones. create builds an unsaved object from name/value pairs, save also persists it, row appends
 * an entry row, and run sets option pairs and passes bill ids. assertRefused checks three things
 * together: overall failure, exactly the passing ids, and the messages in order. It covers the
 * payment save chain, urgent pay and its cancel, refund, return money, claim audit, cancel claim
 * result and confirm match.
 */
package kd.fi.cas.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Store;

/** The validators registered on urgent pay, refund, return money, claim audit, cancel claim result and confirm match, and the save chain. */
public class MoreValidatorOperationsTest {
    @Before
    public void setUp() {
        Store.reset();
    }

    private static DynamicObject create(String entity, Object... values) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        // values alternate name and value. An odd count throws ArrayIndexOutOfBoundsException on
        // the last name, and a name that is not a String throws ClassCastException.
        for (int i = 0; i < values.length; i += 2) {
            o.set((String) values[i], values[i + 1]);
        }
        return o;
    }

    private static DynamicObject save(String entity, Object... values) {
        DynamicObject o = create(entity, values);
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    private static DynamicObject row(DynamicObject bill, String entry, Object... values) {
        DynamicObject r = bill.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < values.length; i += 2) {
            r.set((String) values[i], values[i + 1]);
        }
        return r;
    }

    private static OperationResult run(String opKey, String entity, String[] option, DynamicObject... bills) {
        OperateOption opt = OperateOption.create();
        // option alternates variable name and value, so {"selected", "[0]"} sets selected to [0];
        // an empty array sets nothing.
        for (int i = 0; i < option.length; i += 2) {
            opt.setVariableValue(option[i], option[i + 1]);
        }
        // Only ids are passed, so the engine loads each bill from the Store rather than using
        // these objects.
        Object[] ids = Arrays.stream(bills).map(DynamicObject::getPkValue).toArray();
        return OperationServiceHelper.executeOperate(opKey, entity, ids, opt);
    }

    private static List<String> messages(OperationResult result) {
        // Merges error and validation messages in the result's order; assertRefused compares them
        // as a list.
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
    }

    /**
     * The order of the ids and of the messages both matter, since lists are compared with equals.
     */
    private static void assertRefused(OperationResult result, List<Object> passed, String... messages) {
        assertFalse(result.isSuccess());
        assertEquals(passed, result.getSuccessPkIds());
        assertEquals(Arrays.asList(messages), messages(result));
    }

    @Test
    public void saveAsksTheWriteBackCheckOnlyForBillsLeftByTheSettlementTypeCheck() {
        // A fr_glreim_paybill source with two entry rows: wide holds 100 and narrow holds 10.
        DynamicObject request = create("fr_glreim_paybill");
        DynamicObject wide = row(request, "entry", "amount", 100);
        DynamicObject narrow = row(request, "entry", "amount", 10);
        SaveServiceHelper.save(new DynamicObject[]{request});
        DynamicObject org = save("bos_org");
        // Fixed ids 71 to 73 give known keys for the passing-id comparison.
        DynamicObject good = create("cas_paybill", "id", 71L, "org", org, "sourcebilltype", "fr_glreim_paybill");
        row(good, "entry", "e_sourcebillid", request.getPkValue(), "e_sourcebillentryid", wide.getPkValue(), "e_actamt", 60);
        DynamicObject over = create("cas_paybill", "id", 72L, "org", org, "sourcebilltype", "fr_glreim_paybill");
        row(over, "entry", "e_sourcebillid", request.getPkValue(), "e_sourcebillentryid", narrow.getPkValue(), "e_actamt", 20);
        // wrongType's ar_finarbill source fails the settlement-type check, so the write-back check
        // is never asked about it. over draws 20 against narrow's 10 and fails the write-back
        // check.
        DynamicObject wrongType = create("cas_paybill", "id", 73L, "org", org, "sourcebilltype", "ar_finarbill");
        row(wrongType, "entry", "e_sourcebillid", request.getPkValue(), "e_sourcebillentryid", narrow.getPkValue(), "e_actamt", 20);

        OperationResult result = OperationServiceHelper.executeOperate("save", "cas_paybill", new DynamicObject[]{wrongType, good, over}, OperateOption.create());

        assertRefused(result, Collections.singletonList(good.getPkValue()), "上游有财务应付单、财务应收单，付款类型必须是参与应付结算",
                "source entry " + narrow.getPkValue() + ": 20 exceeds the 10 left");
        // A null filter queries every cas_paybill, and a single row means neither refused bill was
        // saved.
        assertEquals(1, QueryServiceHelper.query("cas_paybill", "id", null).size());
    }

    @Test
    public void urgentPayAndItsCancelEachNeedTheOtherFlag() {
        // plain is in status B and not flagged, urgent is in status A and flagged, paid is in
        // status D and flagged.
        DynamicObject plain = save("cas_paybill", "billstatus", "B", "urgentflag", false);
        DynamicObject urgent = save("cas_paybill", "billstatus", "A", "urgentflag", true);
        DynamicObject paid = save("cas_paybill", "billstatus", "D", "urgentflag", true);

        // Urgent pay takes only plain. Cancel takes only urgent and refuses paid for its status
        // and plain for its flag, which gives the same message twice.
        assertRefused(run("urgentpay", "cas_paybill", new String[0], plain, urgent),
                Collections.singletonList(plain.getPkValue()), "只有单据状态为暂存/已提交/已审核 且 加急付款标识为否 支持加急付款。");
        assertRefused(run("cancelurgentpay", "cas_paybill", new String[0], plain, urgent, paid),
                Collections.singletonList(urgent.getPkValue()), "只有单据状态为暂存/已提交/已审核 且 加急付款标识为是 支持取消加急。",
                "只有单据状态为暂存/已提交/已审核 且 加急付款标识为是 支持取消加急。");
    }

    @Test
    public void refundRefusesANegativeReceiptAmount() {
        // Zero passes and -1 is refused, so the check is strictly below zero.
        DynamicObject zero = save("cas_recbill", "billstatus", "D", "actrecamt", 0);
        DynamicObject negative = save("cas_recbill", "billstatus", "D", "actrecamt", -1);

        assertRefused(run("refund", "cas_recbill", new String[0], zero, negative),
                Collections.singletonList(zero.getPkValue()), "收款单收款金额小于0，不允许退款退票");
    }

    @Test
    public void returnMoneyNeedsSelectedPaidTransactionsCoveringTheReceivable() {
        // Two entry rows make a receivable of 100. The two entryentity rows have ids that are
        // reused below as ifm_transhandlebill ids.
        DynamicObject rec = create("cas_recbill");
        row(rec, "entry", "e_receivableamt", 60);
        row(rec, "entry", "e_receivableamt", 40);
        DynamicObject paidRow = row(rec, "entryentity", "seq", 1);
        DynamicObject unpaidRow = row(rec, "entryentity", "seq", 2);
        SaveServiceHelper.save(new DynamicObject[]{rec});
        // paidRow's record pays 100 in status D, and unpaidRow's pays 50 in status C.
        save("ifm_transhandlebill", "id", paidRow.getPkValue(), "actpayamt", 100, "paidstatus", "D");
        save("ifm_transhandlebill", "id", unpaidRow.getPkValue(), "actpayamt", 50, "paidstatus", "C");
        String id = String.valueOf(rec.getPkValue());

        // selected indexes entryentity. [0] picks the paid 100, which covers the 100 receivable.
        // [1] picks the 50 row, so 100 exceeds 50 and the status is not D, which returns both
        // messages.
        assertTrue(run("returnmoneyifm", "cas_recbill", new String[]{"selected", "[0]", "rebillid", id}, rec).isSuccess());
        assertRefused(run("returnmoneyifm", "cas_recbill", new String[]{"selected", "[1]", "rebillid", id}, rec), Collections.emptyList(),
                "收款单应收金额超过所选付款交易处理单应付金额，请修改后再操作。", "所选付款交易处理单付款状态不等于已付款，请修改后再操作。");
    }

    @Test
    public void claimAuditNeedsItsNoticeAndCancelClaimResultAConfirmedNotice() {
        // Only notice N1 exists; withdrawn points at X, which has no notice.
        save("cas_claimcenterbill", "billno", "N1", "claimstatus", "1");
        DynamicObject good = create("cas_claimbill", "billstatus", "B", "claimno", "N1", "claimtype", "1", "payamount", 100);
        row(good, "entryentity", "e_actamt", 100);
        DynamicObject withdrawn = create("cas_claimbill", "billstatus", "B", "claimno", "X", "claimtype", "1", "payamount", 100);
        row(withdrawn, "entryentity", "e_actamt", 100);
        SaveServiceHelper.save(new DynamicObject[]{good, withdrawn});

        assertRefused(run("audit", "cas_claimbill", new String[0], good, withdrawn), Collections.singletonList(good.getPkValue()), "认领单已取消通知认领");
        // Audit moves good from status B to C, while withdrawn stays in B.
        assertEquals("C", BusinessDataServiceHelper.loadSingle(good.getPkValue(), "cas_claimbill").getString("billstatus"));
        assertEquals("B", BusinessDataServiceHelper.loadSingle(withdrawn.getPkValue(), "cas_claimbill").getString("billstatus"));

        // A notice with claimstatus "4" passes cancelaccount; one with "1" is refused.
        DynamicObject confirmed = save("cas_claimcenterbill", "claimstatus", "4", "payamount", 100);
        DynamicObject waiting = save("cas_claimcenterbill", "claimstatus", "1", "payamount", 100);
        assertRefused(run("cancelaccount", "cas_claimcenterbill", new String[0], confirmed, waiting),
                Collections.singletonList(confirmed.getPkValue()), "只有认领通知单状态为 “已确认”的才能进行取消认领结果操作");
    }

    @Test
    public void confirmMatchRefusesAnAlreadyMatchedResult() {
        // A detail TD1 that is not smart-matched. Each result below holds a row for it with record
        // "0" and a cas_recbill row for SK1.
        DynamicObject detail = save("bei_transdetail_cas", "billno", "TD1", "smartmatch", false);
        DynamicObject open = create("cas_autocalresult", "matchstatus", "0");
        row(open, "entryentity", "record", "0", "num", "TD1", "billid", detail.getPkValue());
        row(open, "entryentity", "record", "cas_recbill", "num", "SK1", "billid", 7L, "billentryid", 0L);
        // matched differs from open only in matchstatus "1", which confirmmatch refuses.
        DynamicObject matched = create("cas_autocalresult", "matchstatus", "1");
        row(matched, "entryentity", "record", "0", "num", "TD1", "billid", detail.getPkValue());
        row(matched, "entryentity", "record", "cas_recbill", "num", "SK1", "billid", 7L, "billentryid", 0L);
        SaveServiceHelper.save(new DynamicObject[]{open, matched});

        // selectedRowsData carries the chosen result ids, separated by commas for several.
        assertTrue(run("confirmmatch", "cas_autocalresult", new String[]{"selectedRowsData", String.valueOf(open.getPkValue())}, open).isSuccess());
        assertRefused(run("confirmmatch", "cas_autocalresult", new String[]{"selectedRowsData", String.valueOf(matched.getPkValue())}, matched),
                Collections.emptyList(), "选择的记录中包含已匹配的记录,请重新选择!");
    }

    @Test
    public void confirmMatchTakesTwoResultsMatchingOneBillAtItsHead() {
        // Two results, each with its own detail TD0 or TD1, both point at receipt 7 with
        // billentryid 0; confirming them together must succeed.
        DynamicObject[] results = new DynamicObject[2];
        for (int i = 0; i < 2; i++) {
            DynamicObject detail = save("bei_transdetail_cas", "billno", "TD" + i, "smartmatch", false);
            results[i] = create("cas_autocalresult", "matchstatus", "0");
            row(results[i], "entryentity", "record", "0", "num", "TD" + i, "billid", detail.getPkValue());
            row(results[i], "entryentity", "record", "cas_recbill", "num", "SK1", "billid", 7L, "billentryid", 0L);
        }
        SaveServiceHelper.save(results);

        OperationResult result = run("confirmmatch", "cas_autocalresult",
                new String[]{"selectedRowsData", results[0].getPkValue() + "," + results[1].getPkValue()}, results);

        assertTrue(messages(result).toString(), result.isSuccess());
    }
}
