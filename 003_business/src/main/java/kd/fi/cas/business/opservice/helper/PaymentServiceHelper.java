/*
 * Builds counterpart bills from a saved payment bill and answers related checks. genReceivingBill
 * filters the bill through checkConditionToRec and resolves the payee's company from a supplier,
 * customer or company record. When both bank accounts are found, the companies differ and the
 * payee company's cs047 parameter is on, it pushes exactly one cas_recbill through BOTP, fills its
 * org, bank, rate table, date and rate, saves it and links it. genPurPay and delPurPay create or
 * remove the pur_pay bill tied to a payment bill, and both find it through getTargetBill.
 * isNeedLockAmt and getNeedLockAmtSourceIds tell which ap_payapply sources came from ap_finapbill
 * or ar_finarbill.
 */
package kd.fi.cas.business.opservice.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasBotpHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.helper.OrgHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

public class PaymentServiceHelper {

    private static Log logger = LogFactory.getLog(PaymentServiceHelper.class);

    /**
     * Builds a fresh mutable set on each call, so callers may change it without side effects;
     * checkConditionToRec rejects any pay bill whose sourcebilltype is one of these nine entities.
     */
    public static Set<String> getSourceBillType() {
        Set<String> set = new HashSet();
        set.add("cas_recbill");
        set.add("fca_transupbill");
        set.add("fca_transdownbill");
        set.add("cas_betransdetail");
        set.add("bei_transdetail");
        set.add("bei_intelpay");
        set.add("cfm_repaymentbill");
        set.add("cfm_interestbill");
        set.add("cfm_preinterestbill");
        return set;
    }

    /**
     * Returns false, which stops receipt generation, in four cases checked in order: the billtype
     * is PAYBILL_SYN or PAYBILL_CASH, the settle type is cash, the source bill type is in
     * getSourceBillType, or the stored bill has an inner account and a payment type whose biztype
     * is FUNDS_UP. Otherwise it returns true. The last check reloads the bill by id, so it reads
     * the saved paymenttype and inneraccount, not the values held in memory.
     */
    public static boolean checkConditionToRec(DynamicObject payBill) {
        DynamicObject billtype = payBill.getDynamicObject("billtype");
        if(billtype!=null&& (BillTypeConstants.PAYBILL_SYN.equals(billtype.getPkValue())||BillTypeConstants.PAYBILL_CASH.equals(billtype.getPkValue()))){
            return Boolean.FALSE;
        }
        DynamicObject settleType = payBill.getDynamicObject("settletype");
        if (BaseDataHelper.isSettleTypeCash(settleType)) {
            logger.info("====结算方式:现金");
            return Boolean.FALSE;
        }
        if (getSourceBillType().contains(payBill.getString("sourcebilltype"))) {
            logger.info("====源单不能是收款单");
            return Boolean.FALSE;
        }
        DynamicObject pay = BusinessDataServiceHelper.loadSingle(payBill.getLong("id"), "cas_paybill");
        if (EmptyUtil.isNoEmpty(pay)) {
            DynamicObject payType = pay.getDynamicObject("paymenttype");
            DynamicObject innerAcc = pay.getDynamicObject("inneraccount");
            if (EmptyUtil.isNoEmpty(payType) && EmptyUtil.isNoEmpty(innerAcc)) {
                if (payType.getString("biztype").equals(PayAndRecBizTypeEnum.FUNDS_UP.getValue())) {
                    return Boolean.FALSE;
                }
            }
        }
        return Boolean.TRUE;
    }

    //收款方为内部公司且其开启接收收款回单参数时，下推生成对方公司的收款单
    public static void genReceivingBill(DynamicObject payBill) {
        if (!checkConditionToRec(payBill)) {
            return;
        }
        Object companyid = null;

        //收款方类型
        String payeetype = payBill.getString("payeetype");

        // A payee that CasHelper.isEmpty treats as empty ends the method. Any payee type other
        // than supplier, customer or company also returns without creating anything.
        long payee = payBill.getLong("payee");
        if (CasHelper.isEmpty(payee)) {
            return;
        }
        //供应商
        if (AsstActTypeEnum.SUPPLIER.getValue().equals(payeetype)) {
            // For suppliers and customers the receiving company is the record's internal_company,
            // and a partner without one gets no receipt bill. For a company payee, the payee id
            // itself is the company id.
            DynamicObject supplierDO = BusinessDataServiceHelper.loadSingle(payee, AsstActTypeEnum.SUPPLIER.getValue());
            DynamicObject internal_company = supplierDO.getDynamicObject("internal_company");
            if (CasHelper.isEmpty(internal_company)) {
                return;
            }
            companyid = internal_company.getPkValue();
        } else if (AsstActTypeEnum.CUSTOMER.getValue().equals(payeetype)) {
            DynamicObject customerDO = BusinessDataServiceHelper.loadSingle(payee, AsstActTypeEnum.CUSTOMER.getValue());
            DynamicObject internal_company = customerDO.getDynamicObject("internal_company");
            if (CasHelper.isEmpty(internal_company)) {
                return;
            }
            companyid = internal_company.getPkValue();
        } else if (AsstActTypeEnum.COMPANY.getValue().equals(payeetype)) {
            companyid = payee;
        } else {
            return;
        }

        // Only the company field of the payer account is loaded, because only its owner org is
        // compared with the payee company below.
        DynamicObject payerAccount = BusinessDataServiceHelper.loadSingle("bd_accountbanks", "company",
                new QFilter[]{new QFilter("id", "=", payBill.getLong("payeracctbank.id"))});
        DynamicObject payeeAccount = null;

        Long payeeacctbank = payBill.getLong("payeeacctbank");
        // The payee account comes from payeeacctbank when that id is set and non-zero; otherwise
        // the block below searches for it by account number.
        if (payeeacctbank != null && payeeacctbank != 0) {
            payeeAccount = BusinessDataServiceHelper.loadSingle("bd_accountbanks", "company,bank",
                    new QFilter[]{new QFilter("id", "=", payeeacctbank)});
        }
        if (payeeAccount == null) {
            // Fallback search: an account whose number equals the pay bill's payeebanknum, whose
            // status is normal and which AccountBankHelper's org filter allows for the payee
            // company.
            String payeebanknum = payBill.getString("payeebanknum");

            QFilter banknumFilter = new QFilter("bankaccountnumber", "=", payeebanknum);
            QFilter acctstatusFilter = new QFilter("acctstatus", "=", "normal");
            QFilter companyFilter = AccountBankHelper.getAccountBankFilterByOrg((Long) companyid);
            payeeAccount = BusinessDataServiceHelper.loadSingle("bd_accountbanks",
                        "company,bank", new QFilter[]{banknumFilter, acctstatusFilter,companyFilter});
        }
        // Both accounts are required. If either is missing, the method only writes a log line and
        // makes no receipt bill.
        if (payeeAccount != null && payerAccount != null) {
            Long payeeAccountOrgPk = (Long) companyid;
            Long payerAccountOrgPk = (Long) payerAccount.getDynamicObject("company").getPkValue();

            // The payer account's owner org is compared with the payee company. For example, if
            // both are 100, the payment stays inside one company and no counterpart receipt is
            // made.
            if (payerAccountOrgPk.equals(payeeAccountOrgPk)) {
                //收付款账户所属组织不能一样
                logger.info("====收付款账户所属组织不能相同");
                return;
            }

            //对方公司是否开启接收收款回单参数
            boolean isReceivingRecbill = SystemParameterHelper.getParameterBoolean(payeeAccountOrgPk, "cs047");
            logger.info(String.format("====对方公司参数为接收收款回单的:isReceivingRecbill:%s", isReceivingRecbill));
            logger.info(String.format("====对方公司参数为接收收款回单的:%s", SerializationUtils.toJsonString(payeeAccountOrgPk)));
            if (isReceivingRecbill) {
                // The BOTP push must yield exactly one receipt bill. Zero bills or more than one
                // throws KDBizException before anything is saved.
                DynamicObject[] recBills = CasBotpHelper.push(payBill, "cas_recbill");
                if (recBills == null || recBills.length == 0) {
                    throw new KDBizException(ResManager.loadKDString("收付协同未生成收款单","PaymentServiceHelper_0","fi-cas-business", new Object[0]));
				}
                if (recBills.length > 1) {
                    throw new KDBizException(ResManager.loadKDString("收付协同生成收款单数量大于1，请检查BOTP配置！","PaymentServiceHelper_1","fi-cas-business", new Object[0]));
				}
                DynamicObject recBill = recBills[0];
                // org is filled with the payee company only when the push left it empty. The
                // resulting org must have finished cash initialization, or the method throws a
                // message naming that org.
                DynamicObjectHelper.setValueIfAbsent(recBill, "org", payeeAccountOrgPk);
                Long orgId = DynamicObjectHelper.getPk(recBill, "org");
                if (!SystemStatusCtrolHelper.isInitEnable(orgId)) {
                    DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org", "name");
                    throw new KDBizException(SystemStatusCtrolHelper.getNotInitMsg(CasHelper.getLocalValue(org, "name")));
                }
                // payeebank is likewise filled from the payee account's bank only when empty. The
                // rate table and rate date are always overwritten: the pay bill's values come
                // first, then the org's table and the current date.
                DynamicObjectHelper.setValueIfAbsent(recBill, "payeebank", payeeAccount.get("bank"));
                recBill.set("exratetable", payBill.getDynamicObject("exratetable") != null ? payBill.getDynamicObject("exratetable") : SystemStatusCtrolHelper.getExrateTable(orgId));
                recBill.set("exratedate", payBill.getDate("exratedate") != null ? payBill.getDate("exratedate") : DateUtils.getCurrentDate());
                DynamicObject currency = recBill.getDynamicObject("currency");
                DynamicObject baseCurrency = OrgHelper.getBaseCurrency(orgId);
                BigDecimal exchangeRate = recBill.getBigDecimal("exchangerate");
                // The rate is recomputed only when it is empty or exactly 1. Example: a USD
                // receipt for an org with CNY as base currency and a rate of 1 gets the table's
                // USD-to-CNY rate for exratedate. When the currencies match, a currency is missing
                // or there is no rate table, the old value is written back unchanged.
                if (CasHelper.isEmpty(exchangeRate) || exchangeRate.compareTo(BigDecimal.ONE) == 0) {
                    if (currency != null && baseCurrency != null) {
                        long srcCurrencyId = currency.getLong("id");
                        long destCurrencyId = baseCurrency.getLong("id");
                        boolean isCurrencyDifferent = srcCurrencyId != destCurrencyId;
                        if (isCurrencyDifferent) {
                            Date exrateDate = recBill.getDate("exratedate");
                            DynamicObject exrateTable = recBill.getDynamicObject("exratetable");
                            if (CasHelper.isNotEmpty(exrateTable)) {
                                exchangeRate = BaseDataHelper.getExchangeRateByTable(srcCurrencyId, destCurrencyId, orgId, exrateDate, exrateTable.getLong("id"));
                            }
                        }
                    }
                    recBill.set("exchangerate", exchangeRate);
                }
                // The payee bank is read from the pay bill's payeebank. When present, it replaces
                // the bank set above with the bd_finorginfo whose bebank matches it. If none
                // matches, payeebank ends up null.
                DynamicObject payeeBank = payBill.getDynamicObject("payeebank");
                if (payeeBank != null) {
                    DynamicObject finorginfo = BusinessDataServiceHelper.loadSingle("bd_finorginfo", "id",
                            new QFilter[]{new QFilter("bebank.id", "=", payeeBank.getPkValue())});
                    recBill.set("payeebank", finorginfo);
                }
                // The receipt is saved before saveRelation, so a link is written only for a
                // receipt that was stored.
                SaveServiceHelper.save(recBills);
                CasBotpHelper.saveRelation(payBill, recBill);
            }
        } else {
            logger.info("====收付款账户不能为空");
            return;
        }
    }

    /**
     * Asks the scm/pur service whether supplier collaboration is configured. Any exception from
     * the call is logged and counts as not configured. The result counts as TRUE only when its
     * text parses as true under Boolean.parseBoolean, so null, errors and any other value give
     * FALSE.
     */
    public static Boolean isSCM_CQConfig() {
        Object result = null;
        try {
            result =  DispatchServiceHelper.invokeBizService("scm", "pur", "IBillGenericService","isCQConfig");
        } catch (Exception e) {
            logger.info("===未开启供应商协同");
        }
        if(CasHelper.isNotEmpty(result) && Boolean.parseBoolean(result.toString()))
            return Boolean.TRUE;
        return Boolean.FALSE;
    }

    /**
     * Bills without openorg are skipped. The bill is reloaded by pk and entity name so that
     * isPushPurPay checks stored values, while the genpurpay operation still runs on the object
     * passed in.
     */
    public static void genPurPay(DynamicObject payBill){

        if(CasHelper.isEmpty(payBill.getDynamicObject("openorg")))
            return;
        if(isSCM_CQConfig()){
            DynamicObject info = BusinessDataServiceHelper.loadSingle(payBill.getPkValue(), payBill.getDynamicObjectType().getName());
            if(isPushPurPay(info)){
                OperateServiceHelper.execOperate("genpurpay", "cas_paybill", new DynamicObject[]{payBill}, OperateOption.create(),true);
            }
        }
    }
    /**
     * For each pay bill, finds at most one linked pur_pay bill and collects its id. If any are
     * found, one remote call unaudits and deletes all of them inside a new transaction, and a
     * false success flag throws with the service's message.
     */
    public static void delPurPay(DynamicObject[] payBills){
        Object[] array = Stream.of(payBills).map(DataEntityBase::getPkValue).toArray();

        List<Object> ids = new ArrayList<>();
        for (Object id : array) {
            DynamicObject purPay = getTargetBill("cas_paybill", id, "pur_pay");
            if(null != purPay)
                ids.add(purPay.getPkValue());
        }

        if(!CollectionUtils.isEmpty(ids)){
            Map<String, Object> map = new HashMap<>();
            map.put("ids", ids);
            map.put("entityName", "pur_pay");
            try(TXHandle tx = TX.requiresNew()){
                Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBizService("scm", "pur", "IBillGenericService", "unAuditAndDeleteBill", new Object[]{map});
                boolean success = (boolean) result.get("success");
                if(!success){
                    throw new KDBizException((String) result.get("message"));
                }
            }
        }


    }

    /**
     * Follows BOTP downstream links from one bill; currEntityId must be a Long because of the
     * cast. Returns one linked bill of targetEntity, or null when there is none.
     */
    public static DynamicObject getTargetBill(String currEntity, Object currEntityId, String targetEntity){
        Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findTargetBills(currEntity, new Long[]{(Long)currEntityId});
        return getBillFromBotpMap(targetEntity, botpMap);
    }
    /**
     * When several targets exist, the one loaded is whichever the HashSet iterator yields first,
     * so the choice follows no particular order.
     */
    private static DynamicObject getBillFromBotpMap(String entityName, Map<String, HashSet<Long>> map){
        DynamicObject targetBill = null;
        HashSet<Long> targetIds = map.get(entityName);
        if(!CollectionUtils.isEmpty(targetIds)){
            Long id = targetIds.iterator().next();
            targetBill = BusinessDataServiceHelper.loadSingle(id, entityName);
        }
        return targetBill;
    }
    /**
     * 判断是否需要推送采购付款单：
     * 1、对应的付款单未推送采购付款单；
     * 2、付款单是对应到供应商的，供应商是供应商协同开启的；
     * 3、要有部分付款这个业务类型；
     */
    public static boolean isPushPurPay(DynamicObject payBill){
        // Returns false when a pur_pay link already exists or the payee type is not bd_supplier.
        // It also returns false when the supplier is missing or not collaborating, or when the
        // payment type lacks ispartpayment. An exception while loading or reading is logged and
        // also gives false; a null supplier maps to false through the Optional.
        DynamicObject purPayBill = PaymentServiceHelper.getTargetBill("cas_paybill", payBill.getPkValue(), "pur_pay");
        if(null == purPayBill){
            String payeetype = payBill.getString("payeetype");
            if(payeetype.equals("bd_supplier")){
                try{
                    DynamicObject supplier = BusinessDataServiceHelper.loadSingle(payBill.getLong("payee"), "bd_supplier");
                    boolean issuppcolla = Optional.ofNullable(supplier).map(vaule -> supplier.getBoolean("issuppcolla")).orElse(false);
                    if(!issuppcolla)
                        return false;
                    //判断单据付款结算方式业务类型=部分付款；
                    DynamicObject paymenttype = payBill.getDynamicObject("paymenttype");
                    boolean ispartpayment = paymenttype.getBoolean("ispartpayment");
                    if(!ispartpayment)
                        return false;
                    return true;
                }catch (Exception e){
                    logger.error("isPushPurPay has error", e);
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Only an ap_payapply source can need the lock, and only when that apply bill is found and its
     * own sourcebilltype is ap_finapbill or ar_finarbill. Any other type, or an id that matches no
     * bill, gives false.
     */
    public static boolean isNeedLockAmt(String sourceBillType, Long sourceBillId) {
        // 有源单，且来源单据的单据来源是应收或者应付，要锁定金额
        if ("ap_payapply".equals(sourceBillType)) {
            DynamicObject[] applys = BusinessDataServiceHelper.load("ap_payapply", "id,sourcebilltype",
                    new QFilter[]{new QFilter("id", "=", sourceBillId)});
            if (applys != null && applys.length > 0
                    && ("ap_finapbill".equals(applys[0].getString("sourcebilltype")) || "ar_finarbill".equals(applys[0].getString("sourcebilltype")))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取付款申请单的需要锁定金额的源单Ids
     */
    public static Set<Long> getNeedLockAmtSourceIds(String sourceBillType, Set<Long> sourceBillIds) {
        // Batch form of isNeedLockAmt: one query over all ids returns the subset whose ap_payapply
        // source is ap_finapbill or ar_finarbill. Example: for ids {1,2}, where only 2 came from
        // ap_finapbill, the result is {2}. Ids that are not found are dropped, and a type other
        // than ap_payapply or an empty input gives an empty set.
        Set<Long> ids = new HashSet<>(0);
        if ("ap_payapply".equals(sourceBillType) && EmptyUtil.isNoEmpty(sourceBillIds)) {
            QFilter[] qFilters = new QFilter[]{new QFilter("id", "in", sourceBillIds)};
            DynamicObjectCollection apAppBills = QueryServiceHelper.query("ap_payapply",
                    "id,sourcebilltype", qFilters);
            if (EmptyUtil.isNoEmpty(apAppBills)) {
                ids = apAppBills.parallelStream().filter(d -> "ap_finapbill".equals(d.getString("sourcebilltype"))
                        || "ar_finarbill".equals(d.getString("sourcebilltype")))
                                .map(d -> d.getLong("id")).collect(Collectors.toSet());

            }

        }
        return ids;
    }

    /**
     * Returns an empty map for null or empty input; otherwise loads all the accounts in one query
     * and keys them by their id.
     */
    private static Map<Long,DynamicObject> getAcctBankByIds(Set<Long> ids )
    {
        if(!EmptyUtil.isNoEmpty(ids))
            return new HashMap<>(0);
        DynamicObject[] acts = BusinessDataServiceHelper.load("bd_accountbanks", "idcompany,bank",
				new QFilter[]{new QFilter("id", "in", ids)});
        return Arrays.stream(acts).collect(Collectors.toMap(d -> d.getLong("id"), Function.identity()));
    }
    /**
     * Returns null when companyId is empty. Otherwise it reads through the cache for a
     * normal-status account with this number that the company may use, applying the same filters
     * that genReceivingBill uses in its fallback search.
     */
    private static DynamicObject getAcctBankByNum(String banknum,Long companyId)
    {
        if(EmptyUtil.isNoEmpty(companyId)){
            QFilter companyFilter = AccountBankHelper.getAccountBankFilterByOrg( companyId);
             QFilter banknumFilter = new QFilter("bankaccountnumber", "=", banknum);
            QFilter statusFilter = new QFilter("acctstatus", "=", "normal");
             return BusinessDataServiceHelper.loadSingleFromCache(
            "bd_accountbanks",
            "idcompany,bank",
            new QFilter[]{companyFilter, banknumFilter, statusFilter});
        }
        return null;
    }
}
