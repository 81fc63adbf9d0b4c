/*
 * Exercises the claim validators on cas_claimcenterbill's claim and on cas_claimbill's save and
 * submit, through the shared run helper. setUp saves notice N1 with 100 unclaimed and no added
 * fee, together with a currency and a receiving type. claim() saves a status A claim bill against
 * N1 with one entry row whose receivable and actual amounts are the given amount. Each test mixes
 * passing and refused bills in one run and compares the passing ids and the messages, in input
 * order.
 */
package kd.fi.cas.validator;

import static kd.fi.cas.opplugin.OpPluginOperationsTest.messages;
import static kd.fi.cas.opplugin.OpPluginOperationsTest.row;
import static kd.fi.cas.opplugin.OpPluginOperationsTest.run;
import static kd.fi.cas.opplugin.OpPluginOperationsTest.save;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.Store;

/** The claim validators on the claim notice's claim and the claim bill's save and submit. */
public class ClaimValidatorOperationsTest {
    private DynamicObject org;
    private DynamicObject cny;
    private DynamicObject recType;
    private DynamicObject notice;

    @Before
    public void setUp() {
        Store.reset();
        org = save("bos_org", "name", "Org A");
        // An amtprecision of 2 is why the limit in the save message reads 100.00.
        cny = save("bd_currency", "amtprecision", 2);
        recType = save("cas_receivingbilltype", "biztype", "0", "ispartreceivable", false);
        // claimstatus "1" with 100 unclaimed is the notice that claim accepts.
        notice = save("cas_claimcenterbill", "billno", "N1", "claimstatus", "1", "businesstype", "rec", "unclaimamount", new BigDecimal("100"),
                "org", org, "isaddfee", false, "fee", BigDecimal.ZERO, "singlestream", false);
    }

    private DynamicObject claim(String billno, String amount, DynamicObject type) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("cas_claimbill");
        bill.set("billno", billno);
        bill.set("billstatus", "A");
        bill.set("claimno", "N1");
        bill.set("businesstype", "rec");
        bill.set("claimtype", "1");
        // reamount is fixed at 100; only the entry row's amounts change between bills.
        bill.set("reamount", new BigDecimal("100"));
        bill.set("currency", cny);
        bill.set("org", org);
        bill.set("recpaytype", type);
        bill.set("paymenttype", "other");
        row(bill, "entryentity", "e_receivableamt", new BigDecimal(amount), "e_actamt", new BigDecimal(amount),
                "e_fee", BigDecimal.ZERO, "e_discountamt", BigDecimal.ZERO);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    @Test
    public void claimNeedsAnUnclaimedAmountAndNoSubmittedClaimOfTheUser() {
        // empty has a zero unclaimed amount and is refused because nothing is left to claim.
        DynamicObject empty = save("cas_claimcenterbill", "billno", "N2", "claimstatus", "1", "businesstype", "rec",
                "unclaimamount", BigDecimal.ZERO, "org", org);
        DynamicObject claimed = save("cas_claimcenterbill", "billno", "N3", "claimstatus", "2", "businesstype", "rec",
                "unclaimamount", new BigDecimal("50"), "org", org);
        // A submitted claim in status B on N3, created by the current user, gets claimed refused
        // with the submitted-claim message.
        save("cas_claimbill", "claimno", "N3", "claimtype", "1", "billstatus", "B", "creator", RequestContext.get().getCurrUserId());

        OperationResult result = run("claim", "cas_claimcenterbill", notice, empty, claimed);

        assertEquals(Collections.singletonList(notice.getPkValue()), result.getSuccessPkIds());
        assertEquals(Arrays.asList("未认领金额大于0的认领通知单，才能够认领/批量认领，请重新选择",
                "当前用户已有已提交的认领单，不能认领/批量认领，请重新选择"), messages(result));
    }

    @Test
    public void claimRefusesANoticeWhoseSavedClaimOfTheUserHasSeveralRows() {
        DynamicObject saved = claim("RL-1", "50", recType);
        // Setting the current user as creator and adding a second entry row gives a saved claim
        // with several rows, which claim refuses.
        saved.set("creator", RequestContext.get().getCurrUserId());
        saved.set("createtime", new Date());
        row(saved, "entryentity", "e_receivableamt", new BigDecimal("50"));
        SaveServiceHelper.save(new DynamicObject[]{saved});

        assertEquals(Collections.singletonList("当前用户已有暂存的认领单，且存在多条认领明细，不能进行认领/批量认领，请重新选择"),
                messages(run("claim", "cas_claimcenterbill", notice)));
    }

    @Test
    public void claimSaveNeedsAClaimAmountWithinTheClaimable() {
        DynamicObject good = claim("RL-1", "100", recType);
        // zero claims 0 and is refused: the amount must be above 0 and at most the claimable
        // 100.00.
        DynamicObject zero = claim("RL-2", "0", recType);

        OperationResult result = run("save", "cas_claimbill", good, zero);

        assertEquals(Collections.singletonList(good.getPkValue()), result.getSuccessPkIds());
        assertEquals(Collections.singletonList("认领金额必须大于0，且必须小于等于可认领金额100.00（收款金额+补充手续费金额+现金折扣合计）"), messages(result));
    }

    @Test
    public void claimSubmitNeedsAReceivingType() {
        DynamicObject good = claim("RL-1", "100", recType);
        // untyped has no recpaytype and is refused by submit, while good moves to status B.
        DynamicObject untyped = claim("RL-2", "100", null);

        OperationResult result = run("submit", "cas_claimbill", good, untyped);

        assertEquals(Collections.singletonList(good.getPkValue()), result.getSuccessPkIds());
        assertEquals(Collections.singletonList("收款类型不能为空"), messages(result));
        assertEquals("B", BusinessDataServiceHelper.loadSingle(good.getPkValue(), "cas_claimbill").getString("billstatus"));
    }

    @Test
    public void claimSubmitChecksTheBillsAfterOneWithARowFeeOnANoticeWithAnAddedFee() {
        // With isaddfee on the notice, a row fee of 1 on the claim triggers the message about row
        // 1.
        notice.set("isaddfee", true);
        SaveServiceHelper.save(new DynamicObject[]{notice});
        DynamicObject fee = claim("RL-1", "100", recType);
        fee.getDynamicObjectCollection("entryentity").get(0).set("e_fee", BigDecimal.ONE);
        SaveServiceHelper.save(new DynamicObject[]{fee});

        OperationResult result = run("submit", "cas_claimbill", fee, claim("RL-2", "100", null));

        // No bill passes. The untyped bill after the fee bill is still checked and reported, so
        // both messages come back, in order.
        assertEquals(Collections.emptyList(), result.getSuccessPkIds());
        assertEquals(Arrays.asList("通知单已补充手续费，第1行手续费金额必须为0，请删除此认领单重新认领", "收款类型不能为空"), messages(result));
    }
}
