package kd.fi.cas.business.helper;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.HotAccountEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DraftHelper;

/**
 * Receipt-bill helpers, the receipt side of PayBillHepler.
 */
public class RecBillHepler {

    private RecBillHepler() {
    }

    /**
     * Builds the red reversal of a received bill: the original is marked as reversed and saved,
     * a clone gets every amount negated, a new number, status received and its own hot-account
     * mark, and is saved as a separate bill. Returns null for a bill that is not received.
     */
    public static DynamicObject dealReverse(DynamicObject recBill) {
        if (!BillStatusEnum.PAY.getValue().equals(recBill.getString("billstatus"))) {
            return null;
        }
        recBill.set("hotaccount", HotAccountEnum.HOTEDBILL.getValue());
        SaveServiceHelper.save(new DynamicObject[]{recBill});
        DynamicObject newRecBill = (DynamicObject) OrmUtils.clone(recBill, recBill.getDataEntityType(), true, true);
        for (String key : new String[]{"actrecamt", "fee", "localamt"}) {
            newRecBill.set(key, newRecBill.getBigDecimal(key).negate());
        }
        for (DynamicObject entry : newRecBill.getDynamicObjectCollection("entry")) {
            for (String key : new String[]{"e_receivableamt", "e_receivablelocamt", "e_discountamt", "e_actamt", "e_localamt"}) {
                entry.set(key, entry.getBigDecimal(key).negate());
            }
        }
        String number = CodeRuleServiceHelper.getNumber("cas_recbill", newRecBill, null);
        if (StringUtils.isEmpty(number)) {
            number = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        }
        newRecBill.set("billno", number);
        newRecBill.set("billstatus", BillStatusEnum.PAY.getValue());
        newRecBill.set("hotaccount", HotAccountEnum.HOTBILL.getValue());
        newRecBill.set("isvoucher", null);
        newRecBill.set("sourcebilltype", "cas_recbill");
        newRecBill.set("sourcebillid", String.valueOf(recBill.getPkValue()));
        SaveServiceHelper.save(new DynamicObject[]{newRecBill});
        return newRecBill;
    }

    /** Whether a receipt already carries the draft. */
    public static boolean existsRecBill(long draftId) {
        return QueryServiceHelper.exists("cas_recbill", new QFilter[]{new QFilter("draftbill.fbasedataid", "=", draftId)});
    }

    /**
     * The supplier of the org named like the settle org (enabled and audited), its id; null when
     * there is none. Other payables to the settle org are raised on this supplier.
     */
    public static Object matchByName(Long orgId, String settleOrgName) {
        if (StringUtils.isEmpty(settleOrgName)) {
            return null;
        }
        QFilter filter = new QFilter("name", "=", settleOrgName).and(new QFilter("enable", "=", "1"))
                .and(new QFilter("status", "=", "C"));
        DynamicObjectCollection suppliers = BaseDataServiceHelper.queryBaseData("bd_supplier", orgId, filter, "id");
        return suppliers.isEmpty() ? null : suppliers.get(0).get("id");
    }

    /**
     * A receipt into a bank account that the settlement centre links to an inner account
     * (islinkpay with inneracct) gives the centre its receipt (ifm_recbill) on that inner account,
     * once.
     */
    public static void genIfmRecBill(DynamicObject recBill) {
        DynamicObject accountBank = recBill.getDynamicObject("accountbank");
        if (accountBank == null) {
            return;
        }
        DynamicObject acct = BusinessDataServiceHelper.loadSingle(accountBank.getPkValue(), "bd_accountbanks", "islinkpay,inneracct");
        if (acct == null || !acct.getBoolean("islinkpay") || acct.getDynamicObject("inneracct") == null) {
            return;
        }
        QFilter exists = new QFilter("sourcebilltype", "=", "cas_recbill").and(new QFilter("sourcebillid", "=", recBill.getLong("id")));
        if (QueryServiceHelper.exists("ifm_recbill", new QFilter[]{exists})) {
            return;
        }
        DynamicObject ifmRecBill = BusinessDataServiceHelper.newDynamicObject("ifm_recbill");
        ifmRecBill.set("billno", recBill.getString("billno"));
        ifmRecBill.set("billstatus", BillStatusEnum.SAVE.getValue());
        ifmRecBill.set("org", acct.getDynamicObject("inneracct").get("org"));
        ifmRecBill.set("inneracct", acct.getDynamicObject("inneracct"));
        ifmRecBill.set("currency", recBill.get("currency"));
        ifmRecBill.set("amount", recBill.getBigDecimal("actrecamt"));
        ifmRecBill.set("bizdate", recBill.getDate("payeedate") == null ? recBill.getDate("bizdate") : recBill.getDate("payeedate"));
        ifmRecBill.set("sourcebilltype", "cas_recbill");
        ifmRecBill.set("sourcebillid", recBill.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[]{ifmRecBill});
    }

    /**
     * Whether the receipt books a journal: not into a virtual account or one of a virtual bank
     * category, not without an account, not for a promissory settlement.
     */
    public static boolean isNeedBook(DynamicObject recBill) {
        DynamicObject bankAcct = recBill.getDynamicObject("accountbank");
        if (CasHelper.isNotEmpty(bankAcct)) {
            if (bankAcct.getBoolean("isvirtual")) {
                return false;
            }
            DynamicObject bank = bankAcct.getDynamicObject("bank");
            DynamicObject bankLoad = bank == null ? null : BusinessDataServiceHelper.loadSingle(bank.getPkValue(), "bd_finorginfo", "bank_cate");
            DynamicObject bankCate = bankLoad == null ? null : bankLoad.getDynamicObject("bank_cate");
            if (bankCate != null && Boolean.TRUE.equals(VisibleVirtualAcctHelper.checkVirtualAcct(bankCate.getLong("id")))) {
                return false;
            }
        }
        if (CasHelper.isEmpty(bankAcct) && CasHelper.isEmpty(recBill.getDynamicObject("accountcash"))) {
            return false;
        }
        return !DraftHelper.isSettlePromise(recBill.get("settletype"));
    }
}
