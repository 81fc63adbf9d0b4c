/*
 * Validates payment bills before submit, running a fixed sequence of checks on each bill in the
 * batch and recording at most one error message per bill; a bill's checks stop at its first
 * failure. validate first gathers batch-wide data keyed by org and by account: the system
 * parameters cs103 and cs125, the cash initialization period, payer account currencies, and which
 * payer and payee bank accounts are internal. It then loops over the bills. chkEmpty collects the
 * required-field failures into one newline-separated message, while checkNumber, isBeiBePay and
 * isCrossTranType select which bank-interface rules apply. Some steps change the bill before later
 * checks read it: chkEmpty may clear entrustorg, and the loop may fill payee account data and fix
 * source-row links.
 */
package kd.fi.cas.validator;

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
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.errorcode.PaymentErrorCode;
import kd.fi.cas.business.helper.LinkagePaymentHelper;
import kd.fi.cas.business.helper.PaymentFillPropHelper;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.enums.ProceedsTypeEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.AccountCashHelper;
import kd.fi.cas.helper.AgentPayBillHelper;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.BotpFixLinkHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.ExtendConfigHelper;
import kd.fi.cas.helper.PayBillCrossHelper;
import kd.fi.cas.helper.PaymentBillPluginHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.params.ParamMap;
import kd.fi.cas.util.EmptyUtil;

/**
 * <p>付款单提交操作验证器</P>
 * <p>包含基础校验和补充性校验</p>
 *
 */
public class PaymentBeforeSubmitValidator extends AbstractValidator {
    /**
     * Option variables from the operation, copied in at the start of validate; chkEmpty checks the
     * payee fields only when the key "ischeckpayee" is absent here.
     */
    private ParamMap param = new ParamMap();
    //业务单据类型
    private static final List<String> BIZ_TYPES = Arrays.asList("cas_paybill","cas_agentpaybill");
    //关联单据类型
    private static final List<String> SRCBILL_TYPES = Arrays.asList("cas_claimcenterbill","fca_transdownbill","bei_intelpay","bei_transdetail");

    private static Log logger = LogFactory.getLog(PaymentBeforeSubmitValidator.class);

    @Override
    public Set<String> preparePropertys() {
        // Starts from the base set and adds every field the checks read. Because the result is a
        // Set, the names listed more than once below are stored only once.
        Set<String> preparePropertys = super.preparePropertys();
        preparePropertys.add("bilfieldKeysatus");
        preparePropertys.add("bizdate");
        preparePropertys.add("paymenttype");
        preparePropertys.add("payeetype");
        preparePropertys.add("description");
        preparePropertys.add("issingle");
        preparePropertys.add("org");
        preparePropertys.add("payeracctcash");
        preparePropertys.add("payeracctbank");
        preparePropertys.add("payerbank");
        preparePropertys.add("payee");
        preparePropertys.add("payeeformid");
        preparePropertys.add("payeename");
        preparePropertys.add("payeeaccformid");
        preparePropertys.add("payeeacctbank");
        preparePropertys.add("payeebanknum");
        preparePropertys.add("payeebank");
        preparePropertys.add("payeebankname");
        preparePropertys.add("entrustorg");
        preparePropertys.add("billno");
        preparePropertys.add("inneraccount");
        preparePropertys.add("actpayamt");
        preparePropertys.add("currency");
        preparePropertys.add("exchangerate");
        preparePropertys.add("localamt");
        preparePropertys.add("settletype");
        preparePropertys.add("settletnumber");
        preparePropertys.add("fundflowitem");
        preparePropertys.add("usage");
        preparePropertys.add("expectdate");
        preparePropertys.add("reccountry");
        preparePropertys.add("recprovince");
        preparePropertys.add("reccity");
        preparePropertys.add("recaccbankname");
        preparePropertys.add("recbanknumber");
        preparePropertys.add("sourcetype");
        preparePropertys.add("entrance");
        preparePropertys.add("sourcebilltype");
        preparePropertys.add("sourcebillnumber");
        preparePropertys.add("draftbill");
        preparePropertys.add("e_actamt");
        preparePropertys.add("e_localamt");
        preparePropertys.add("e_fundflowitem");
        preparePropertys.add("e_remark");
        preparePropertys.add("e_payableAmt");
        preparePropertys.add("e_lockAmt");
        preparePropertys.add("e_unlockAmt");
        preparePropertys.add("e_sourcebillid");
        preparePropertys.add("e_sourcebillentryid");
        preparePropertys.add("settleorg");
        preparePropertys.add("payeetype");
        preparePropertys.add("payee");
        preparePropertys.add("modifier");
        preparePropertys.add("paymentchannel");
        preparePropertys.add("payee");
        preparePropertys.add("payeename");
        preparePropertys.add("itempayee");
        preparePropertys.add("itempayeetype");
        preparePropertys.add("e_payableamt");
        preparePropertys.add("payeebanknum");
        preparePropertys.add("payeeacctbank");
        preparePropertys.add("isdiffcur");
        preparePropertys.add("dpcurrency");
        preparePropertys.add("dpamt");
        preparePropertys.add("dpexchangerate");
        preparePropertys.add("dplocalamt");
        preparePropertys.add("lossamt");
        preparePropertys.add("iscrosspay");
        preparePropertys.add("contractno");
        preparePropertys.add("recswiftcode");
        preparePropertys.add("recbanknumber");
        preparePropertys.add("crosstrantype");
        preparePropertys.add("sourcebillid");
        preparePropertys.add("payeeacctbank");
        preparePropertys.add("creator");
        preparePropertys.add("billno");
        preparePropertys.add("isheadpush");
        preparePropertys.add("sourcebilltype");
        preparePropertys.add("sourcebillid");
        preparePropertys.add("sourceentry");
        preparePropertys.add("entry");
        preparePropertys.add("e_unsettledamt");
        preparePropertys.add("feepayer");
        preparePropertys.add("feeactbank");
        preparePropertys.add("feecurrency");
        preparePropertys.add("fee");
        preparePropertys.add("totalpayamt");
        preparePropertys.add("e_unsettledlocalamt");
        preparePropertys.add("e_payableamt");
        preparePropertys.add("e_payablelocamt");
        preparePropertys.add("e_material");
        preparePropertys.add("e_discountamt");
        preparePropertys.add("e_discountlocamt");
        preparePropertys.add("e_actamt");
        preparePropertys.add("e_localamt");
        preparePropertys.add("e_lockamt");
        preparePropertys.add("e_unlockamt");
        preparePropertys.add("e_settledamt");
        preparePropertys.add("e_unsettledamt");
        preparePropertys.add("e_expenseitem");
        preparePropertys.add("e_fundflowitem");
        preparePropertys.add("e_corebilltype");
        preparePropertys.add("e_scheid");
        preparePropertys.add("e_corebillno");
        preparePropertys.add("e_remark");
        preparePropertys.add("entrustorg");
        preparePropertys.add("e_settleorg");
        preparePropertys.add("payquotation");
        preparePropertys.add("exratedate");
        preparePropertys.add("exratetable");
        preparePropertys.add("exchangerate");
        preparePropertys.add("dppayquotation");
        preparePropertys.add("agreedquotation");
        preparePropertys.add("basecurrency");
        preparePropertys.add("settletype");
        // Joins to "settletype.settlementtype", so a property of the settle type reference is
        // loaded as well as the reference itself.
        preparePropertys.add(String.join(".", "settletype", "settlementtype"));
        preparePropertys.add("settletnumber");
        preparePropertys.add("billtype");
        preparePropertys.add("singlestream");
        preparePropertys.add("paymentterm");
        preparePropertys.add("payernumber");
        preparePropertys.add("paymentidentify");
        preparePropertys.add("inforpayment");
        preparePropertys.add("recemail");
        preparePropertys.add("informrecemail");
        preparePropertys.add("paymentterm");
        preparePropertys.add("paymentfps");
        preparePropertys.add("paymentareacode");
        preparePropertys.add("settlestatus");
        preparePropertys.add("unsettleamount");
        preparePropertys.add("unsettleamountbase");
        preparePropertys.add("settleamount");
        preparePropertys.add("settleamountbase");
        preparePropertys.add("e_settledlocalamt");
        return preparePropertys;
    }


    @Override
    public void validate() {
        // Copies the operation's variables into param before any bill is checked, because chkEmpty
        // reads them while it runs.
        param.getParams().putAll(this.getOption().getVariables());
        // Collects distinct org ids from bills that have an org with a non-empty id. The three
        // lookups below are then done once for the batch, not once per bill.
        Set<Long> orgIds = Arrays.stream(dataEntities).parallel()
                .filter(d -> EmptyUtil.isNoEmpty(d.getDataEntity().getDynamicObject("org")) &&
                        EmptyUtil.isNoEmpty(d.getDataEntity().getDynamicObject("org").getLong("id")))
                .map(d -> d.getDataEntity().getDynamicObject("org").getLong("id")).collect(Collectors.toSet());
        // These maps start empty, so when no bill has an org every later lookup returns null and
        // the checks that depend on them are skipped.
        Map<String, Object> orgParamMap = new HashMap<>();
        Map<Long, DynamicObject> casInitMap = new HashMap<>();
        Map<String, Object> orgCheckRecMap = new HashMap<>();
        if (EmptyUtil.isNoEmpty(orgIds)) {
            //根据组织获取系统参数cs103
            orgParamMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(orgIds),"cs103");
            //获取现金管理初始化有效数据
            casInitMap = SystemStatusCtrolHelper.getCurrentPeriod(orgIds);
            //根据组织获取付款单银企互联对方收款信息必录项的系统参数
            orgCheckRecMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(orgIds), "cs125");
        }

        // Currencies of every cash account in the batch go into one shared list. The check below
        // the bill's currency against that shared list, not against its own account alone.
        Set<Long> cashIds = Arrays.stream(dataEntities).parallel().filter(d -> EmptyUtil.isNoEmpty(d.getDataEntity().getDynamicObject("payeracctcash")) &&
                EmptyUtil.isNoEmpty(d.getDataEntity().getDynamicObject("payeracctcash").getLong("id")))
                .map(d -> d.getDataEntity().getDynamicObject("payeracctcash").getLong("id")).collect(Collectors.toSet());
        // Stays empty when no bill has a cash account, so the cash currency check then fails for
        // any bill that does have one.
        List<Long> cashCcys = new ArrayList<>();
        if (EmptyUtil.isNoEmpty(cashIds)) {
            //通过现金ids获取币种
            cashCcys = AccountCashHelper.getCurrencys(cashIds);
        }

        // Bank account currencies are also collected for the whole batch into one set, which the
        // currency check reads for every bill.
        Set<Long> payAccIds = Arrays.stream(dataEntities).parallel().filter(d -> EmptyUtil.isNoEmpty(d.getDataEntity().getDynamicObject("payeracctbank")) &&
                EmptyUtil.isNoEmpty(d.getDataEntity().getDynamicObject("payeracctbank").getLong("id")))
                .map(d -> d.getDataEntity().getDynamicObject("payeracctbank").getLong("id")).collect(Collectors.toSet());
        Set<Long> bankCcys = new HashSet<>();
        if (EmptyUtil.isNoEmpty(payAccIds)) {
            //获取对应银行币种的id
            bankCcys = AccountBankHelper.getCurrencyPks(new ArrayList<>(payAccIds));
        }
        //付款方内部账户
        Set<Long> ifmPayerAccIds = PayBillCrossHelper.getIfmAccIds(payAccIds);

        // The payee bank account is read as a long id, not as a reference object. These ids feed
        // the internal-payee lookup that exempts a bill from the usage prompt.
        Set<Long> payeeAccIds = Arrays.stream(dataEntities).parallel().filter(d ->EmptyUtil.isNoEmpty(d.getDataEntity().getLong("payeeacctbank")))
                .map(d -> d.getDataEntity().getLong("payeeacctbank")).collect(Collectors.toSet());
        //收款方内部账户
        Set<Long> ifmPayeeAccIds = PayBillCrossHelper.getIfmAccIds(payeeAccIds);

        // Each check below records one error and moves to the next bill with continue, so a bill
        // that fails several rules reports only the first one reached.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject payBill = dataEntity.getDataEntity();
            PaymentErrorCode paymentErrorCode = new PaymentErrorCode();
            // Only bills still in the saved state are checked further. Any other status gives a
            // single status error and skips everything else for that bill.
            if (!BillStatusEnum.SAVE.getValue().equals(payBill.getString("billstatus"))) {//非暂存状态
                this.exceptionProcess(dataEntity, new KDBizException(paymentErrorCode.STATUS_CANNOT_SUBMIT()),
                        ErrorLevel.Error);
            }else{
                //校验是否有付款明细
                DynamicObjectCollection entrys = payBill.getDynamicObjectCollection("entry");
                // Stops here so the later amount comparison never sums an empty entry list.
                if (EmptyUtil.isEmpty(entrys)) {
                    this.exceptionProcess(dataEntity,
                            new KDBizException(ResManager.loadKDString("付款明细分录不能为空。", "PaymentSubmitImpl_11", "fi-cas-business", new Object[0])),
                            ErrorLevel.Error);
                    continue;
                }
                //校验结算方式
                DynamicObject settleType = payBill.getDynamicObject("settletype");
                // Tells chkEmpty whether the settle type is a draft. A draft settle type relaxes
                // the payer-account rules and forbids an entrust org.
                boolean isDraftSettleType = BaseDataHelper.isSettleTypeDraft(settleType);
                // 校验必填字段
                String errMsg = chkEmpty(payBill, isDraftSettleType);
                // Each message chkEmpty appends ends in a line break, so cutting at the last one
                // drops only the trailing break. For example, "A\nB\n" becomes "A\nB".
                int index = errMsg.lastIndexOf("\n");
                if (index != -1) {
                    errMsg = errMsg.substring(0, index);
                }
                if (!CasHelper.isEmpty(errMsg)) {
                    // All missing-field messages for the bill go out together as one
                    // FIELDS_MUSTINPUT error.
                    this.exceptionProcess(dataEntity, new KDBizException(new ErrorCode("FIELDS_MUSTINPUT",
                            errMsg)), ErrorLevel.Error);
                    continue;
                }
                DynamicObject paymenttype = payBill.getDynamicObject("paymenttype");
                if (EmptyUtil.isNoEmpty(paymenttype) && paymenttype.getBoolean("ispartpayment")) {
                    // For a partial-payment type, every entry must carry a settle org. The
                    // filter-and-findFirst is true as soon as any entry lacks one.
                    boolean noSettleOrg = entrys.parallelStream()
                            .filter(e -> (EmptyUtil.isEmpty(e.getDynamicObject("settleorg")))).findFirst().isPresent();
                    if (noSettleOrg) {
                        this.exceptionProcess(dataEntity,
                                new KDBizException(paymentErrorCode.PAYEE_NOTNULL_SETTLEORG()),
                                ErrorLevel.Error);
                        continue;
                    }
                }
                // 提交前校验业务日期是否早于当前期间期初
                DynamicObject org = payBill.getDynamicObject("org");
                // The period check is skipped when the bill has no org or its id is empty.
                if (EmptyUtil.isNoEmpty(org) && EmptyUtil.isNoEmpty(org.getLong("id"))) {
                    Long orgId = org.getLong("id");
                    Date bizDate = payBill.getDate("bizDate");
                    // orgParamMap is keyed by the org id as a String, while casInitMap is keyed by
                    // the Long id.
                    Object orgParam = orgParamMap.get(String.valueOf(orgId));
                    DynamicObject casInit = casInitMap.get(orgId);
                    DynamicObject currentperiod = EmptyUtil.isEmpty(casInit) ? null :
                            EmptyUtil.isEmpty(casInit.getDynamicObject("currentperiod")) ? null :
                                    casInit.getDynamicObject("currentperiod");
                    // 获取一次性初始化的当前期间期初
                    if (currentperiod == null && !EmptyUtil.isEmpty(casInit) && ExtendConfigHelper.isInitOnlySet()) {
                        currentperiod = casInit.getDynamicObject("startperiod");
                    }
                    Date beginDate = null;
                    if (null != currentperiod){
                        beginDate = currentperiod.getDate("beginDate");
                    }
                    // The check fails only when cs103 is present and false, both dates are known,
                    // and the business date is strictly before the period begin date. A business
                    // date equal to the begin date passes, and a missing parameter or period
                    // disables the check.
                    if (EmptyUtil.isNoEmpty(orgParam) && !(boolean) (orgParam) && EmptyUtil.isNoEmpty(bizDate)
                            && EmptyUtil.isNoEmpty(beginDate) && bizDate.before(beginDate)) {
                        //付款日期早于当前期间期初！
                        this.exceptionProcess(dataEntity,
                                new KDBizException(paymentErrorCode.BIZDATE_BEFORE_CURRENTPERIOD()),
                                ErrorLevel.Error);
                        continue;
                    }
                }
                // 补收款信息方法
                DynamicObject billtype = payBill.getDynamicObject("billtype");
                // Fills payee account data on every bill except cash-type bills. This runs after
                // chkEmpty, so the required-field checks saw the unfilled values, while the
                // bank-number check further down sees the filled ones.
                if (EmptyUtil.isNoEmpty(billtype) && !BillTypeConstants.PAYBILL_CASH.equals(billtype.getPkValue())) {
                    PaymentFillPropHelper.fillPayeeAcctInfo(payBill);
                }
                boolean isDiffCur = payBill.getBoolean("isdiffcur");
                //判断当前付款账户的币种是否在set里，不在提示。
                long payCurId = payBill.getLong("currency.id");
                // For a different-currency payment, the currency compared is dpcurrency instead of
                // the bill currency.
                if (isDiffCur) {
                    payCurId = payBill.getLong("dpcurrency.id");
                }

                DynamicObject cash = payBill.getDynamicObject("payeracctcash");
                DynamicObject bank = payBill.getDynamicObject("payeracctbank");
                boolean isSupport = false;
                // A bank payer account takes priority over a cash one. A bill with neither skips
                // the currency check, because the condition below needs one of them.
                if (EmptyUtil.isNoEmpty(bank)) {
                    isSupport = bankCcys.contains(payCurId);
                } else if (EmptyUtil.isNoEmpty(cash)) {
                    isSupport = cashCcys.contains(payCurId);
                }
                // Example: bill A pays from a USD bank account and bill B from a EUR one. Both
                // currencies are in bankCcys, so a USD bill B still passes.
                if ((EmptyUtil.isNoEmpty(bank) || EmptyUtil.isNoEmpty(cash)) && !isSupport) {
                    this.exceptionProcess(dataEntity, new KDBizException(
                            ResManager.loadKDString("付款账户不支持当前币别，请重新选择。", "PaymentSubmitImpl_9", "fi-cas-business", new Object[0])),
                            ErrorLevel.Error);
                    continue;
                }

                String formId = payBill.getDataEntityType().getName();
                //校验付款类型或者收款类型的业务类型是否为空
                String type = BIZ_TYPES.contains(formId) ? "paymenttype" : "receivingtype";
                DynamicObject pt = payBill.getDynamicObject(type);
                String biztype = Optional.ofNullable(pt).map(value -> value.getString("biztype")).orElse(null);
                if (StringUtils.isEmpty(biztype)) {
                    if (BIZ_TYPES.contains(formId)) {
                        this.exceptionProcess(dataEntity, new KDBizException(
                                ResManager.loadKDString("付款类型的业务类型为空，请先维护付款类型的业务类型", "CheckUtils_6", "fi-cas-business", new Object[0])),
                                ErrorLevel.Error);
                        continue;
                    }
                    if ("cas_recbill".equals(formId)) {
                        this.exceptionProcess(dataEntity, new KDBizException(
                                ResManager.loadKDString("收款类型的业务类型为空，请先维护收款类型的业务类型", "CheckUtils_7", "fi-cas-business", new Object[0])),
                                ErrorLevel.Error);
                        continue;
                    }
                }

                BigDecimal actPayAmt = payBill.getBigDecimal("actpayamt");
                BigDecimal entryAmtSum;
                // Agent-pay entry amounts are read as strings and decoded by AgentPayBillHelper
                // before summing. Other forms sum the decimal e_actamt directly, starting from
                // zero.
                if("cas_agentpaybill".equals(formId)){
                    entryAmtSum = entrys.parallelStream().map(e -> AgentPayBillHelper.decodeAmount(e.getString("e_actamt"))).reduce(BigDecimal.ZERO,BigDecimal::add);
                }else {
                    entryAmtSum = entrys.parallelStream().map(e -> e.getBigDecimal("e_actamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
                }
                // compareTo ignores scale, so a sum of 100.00 matches a header of 100.0. An empty
                // entry list cannot reach here, because the entry check above already stopped it.
                if (entryAmtSum.compareTo(actPayAmt) != 0) {
                    this.exceptionProcess(dataEntity, new KDBizException(
                            ResManager.loadKDString("付款金额与明细分录中金额之和不一致，请检查修改后再提交。", "CheckUtils_8", "fi-cas-common", new Object[0])),
                            ErrorLevel.Error);
                    continue;
                }

                //目标单据字段的字段保存、源单关联关系的直接映射
                boolean isHeadPush = payBill.getBoolean("isheadpush");
                // Head-pushed bills get their entry rows relinked to the source rows, using the
                // entry collection, the source type field, the source bill and entry ids, and the
                // entry field holding the source entry id.
                if (isHeadPush) {
                    BotpFixLinkHelper botpFixLinkHelper = new BotpFixLinkHelper();
                    botpFixLinkHelper.fixRowLink(payBill, "entry", "sourcebilltype", payBill.getString("sourcebillid"),
                            payBill.getString("sourceentry"), "e_sourcebillentryid");
                }
                //校验银企互联信息是否填写完整
                boolean isBeiPay = isBeiBePay(payBill);
                boolean isCrossTranType = isCrossTranType(payBill);
                // True when either usage or the receiving bank number is blank.
                boolean isEmpty = CasHelper.isEmpty(payBill.getString("usage")) || CasHelper.isEmpty(payBill.getString("recbanknumber"));
                // org is read without a null guard here, unlike the period check above.
                // isCheckRecBank needs the batch-loaded cs125 value to be present and true.
                boolean isCheckRecBank = !EmptyUtil.isEmpty(orgCheckRecMap.get(String.valueOf(org.getLong("id"))))
                        && (boolean) (orgCheckRecMap.get(String.valueOf(org.getLong("id"))));
                // Fetches cs125 again for this single org. The negated flag must be false, meaning
                // the parameter is true, for the bank-number error to apply.
                boolean isNotCheckBeBankNumb = !SystemParameterHelper.getParameterBoolean(org.getLong("id"), "cs125");
                // The receiving bank number error needs all five conditions together: a payer
                // account with the bank interface on the bei channel, a missing usage or receiving
                // bank number, and not a cross-border payment whose identify type is "0", plus
                // cs125 set for the org.
                if (isBeiPay && isEmpty && isCrossTranType && !isNotCheckBeBankNumb && isCheckRecBank) {
                    String checkMsg = ResManager
                            .loadKDString(String.format("单号%s的付款单支付渠道为银企互联，收款行行号不能为空，请补充。", payBill.getString("billno")),
                                    "PaymentBeforeSubmitValidator_0", "fi-cas-formplugin", new Object[0]);
                    this.exceptionProcess(dataEntity,
                            new KDBizException(new ErrorCode("FIELDS_MUSTINPUT", checkMsg)), ErrorLevel.Error);
                    continue;
                }

                //付款账户为内部账户时，提示填写转账附言
                String usage = payBill.getString("usage");
                DynamicObject accountBank = payBill.getDynamicObject("payeracctbank");
                // A payer account counts as internal only if its id was found in the batch-wide
                // internal account set. A missing payer bank account gives false.
                boolean isInnerAcctPay = EmptyUtil.isEmpty(accountBank)? false : ifmPayerAccIds.contains(accountBank.getLong("id"));
                boolean isPaymentIdentify = PaymentBillPluginHelper.paymentIdentify(payBill);

                String sourcebilltype = payBill.getString("sourcebilltype");
                Long payeeBankId = payBill.getLong("payeeacctbank");
                boolean isInnerAccRec = EmptyUtil.isEmpty(payeeBankId) ? false : ifmPayeeAccIds.contains(payeeBankId);
                // The usage prompt applies only when the payment identify check holds, the source
                // bill type is not in SRCBILL_TYPES, and the payee account is not internal.
                boolean needCheck = isPaymentIdentify && !SRCBILL_TYPES.contains(sourcebilltype) && !isInnerAccRec;
                logger.info("PaymentBeforeSubmitValidator, check usage detail:usage={},isInnerAcctPay={},isPaymentIdentify={},sourcebilltype={},isInnerAccRec={}",
                        usage,isInnerAcctPay,isPaymentIdentify,sourcebilltype,isInnerAccRec);
                // This rule uses addMessage directly, not exceptionProcess, so it does not call
                // setSuccess(false) as the other failures do.
                if (CasHelper.isEmpty(usage) && isInnerAcctPay && needCheck) {
                    this.addMessage(dataEntity,ResManager.loadKDString("内部账户付款请填写转账附言", "PaymentPayPushIfmValidator_12", "fi-cas-opplugin", new Object[0]));
                    continue;
                }
            }
        }

    }

    /**
     * 必须录入项校验
     *
     * @param info 付款单信息
     */
    private String chkEmpty(DynamicObject info, boolean isDraftSettleType) {
        // Builds one message from every missing or conflicting field, each ending in a line break;
        // an empty string means the bill passed. For a draft settle type with an entrust org, the
        // method returns early, so later fields are not checked.
        DynamicObject settleType = info.getDynamicObject("settletype");
        boolean isCash = BaseDataHelper.isSettleTypeCash(settleType);
        DynamicObject paymentIdentify = (DynamicObject) info.get("paymentidentify");
        // Positive pay means a payment identify whose type is "0". Only then do the payee name and
        // the bei payee account number become required.
        Boolean isPositivePay = EmptyUtil.isNoEmpty(paymentIdentify) && "0".equals(paymentIdentify.getString("type"));
        DynamicObject entrustorg = info.getDynamicObject("entrustorg");
        StringBuilder errMsg = new StringBuilder();
        DynamicObject org = info.getDynamicObject("org");
        // When the entrust org equals the bill's own org, it is cleared on the bill itself, so
        // every later rule and the caller's bill treat the bill as having no entrust org.
        if(entrustorg != null && org != null && entrustorg.getPkValue().equals(org.getPkValue())){
            info.set("entrustorg", null);
            entrustorg = null;
        }
        if (CasHelper.isEmpty(info.get("paymenttype"))) {
            errMsg.append(
                    String.format(new PaymentErrorCode().BILL_CANNOT_NULL().getMessage(),
                            ResManager.loadKDString("付款类型", "PaymentSubmitImpl_1", "fi-cas-business",
                                    new Object[0])))
                    .append('\n');
        }
        // A draft settle type with an entrust org returns at once. The message holds only this
        // error and, if it was missing, the payment type error.
        if (isDraftSettleType && !CasHelper.isEmpty(entrustorg)) {
            errMsg.append(new PaymentErrorCode().CDM_CANNOT_ENTR().getMessage()).append('\n');
            return errMsg.toString();
        }

        // 委托组织非空，以下字段非必输
        if (CasHelper.isEmpty(entrustorg)) {
            if (!isCash && !isDraftSettleType &&CasHelper.isEmpty(info.get("payeracctbank"))) {
                errMsg.append(String.format(new PaymentErrorCode().BILL_CANNOT_NULL().getMessage(),
                        ResManager.loadKDString("付款账号", "PaymentSubmitImpl_2", "fi-cas-business",
                                new Object[0]))).append('\n');
            }
            if (!isCash && !isDraftSettleType &&CasHelper.isEmpty(info.get("payerbank"))) {
                errMsg.append(String.format(new PaymentErrorCode().BILL_CANNOT_NULL().getMessage(),
                        ResManager.loadKDString("付款银行", "PaymentSubmitImpl_3", "fi-cas-business",
                                new Object[0]))).append('\n');
            }
            if (isCash && !isDraftSettleType &&CasHelper.isEmpty(info.get("payeracctcash"))) {
                errMsg.append(String.format(new PaymentErrorCode().BILL_CANNOT_NULL().getMessage(),
                        ResManager.loadKDString("付款账号", "PaymentSubmitImpl_2", "fi-cas-business",
                                new Object[0]))).append('\n');
            }
        }
        String payeeTypeId = info.getString("payeetype");
        // Payee type OTHER requires the free-text payee name; any other type requires the payee
        // reference. Both give the same message.
        if (isPositivePay && (param.getParams().get("ischeckpayee") == null)) {
            if (payeeTypeId.equals(AsstActTypeEnum.OTHER.getValue())) {
                if (CasHelper.isEmpty(info.getString("payeename"))) {
                    errMsg.append(
                            String.format(new PaymentErrorCode().BILL_CANNOT_NULL().getMessage(),
                                    ResManager.loadKDString("收款人名称", "PaymentSubmitImpl_4",
                                            "fi-cas-business", new Object[0]))).append('\n');
                }
            } else {
                if (CasHelper.isEmpty(info.get("payee"))) {
                    errMsg.append(
                            String.format(new PaymentErrorCode().BILL_CANNOT_NULL().getMessage(),
                                    ResManager.loadKDString("收款人名称", "PaymentSubmitImpl_4",
                                            "fi-cas-business", new Object[0]))).append('\n');
                }
            }
        }

        // 支付渠道
        String paymentchannel = info.getString("paymentchannel");

        //收款方式
        String paymentTerm = info.getString("paymentterm");
        // checkNumber picks the three payment-term rules below. If it is true but the term matches
        // none of them, control falls through to the bei rule.
        boolean isNumber = checkNumber(info);
        // Within each term branch only the first missing field is reported, because the checks
        // form an else-if chain. For term ONE, a missing FPS account hides a missing real name.
        if (isNumber && paymentTerm.equals(ProceedsTypeEnum.ONE.getValue())) {
            if (CasHelper.isEmpty(info.getString("paymentfps"))) {
                errMsg.append(
                        String.format(new PaymentErrorCode().BILL_CANNOT_NULL().getMessage(),
                                ResManager.loadKDString("收款人FPS账号", "PaymentSubmitImpl_13", "fi-cas-business",
                                        new Object[0]))).append('\n');
            }else if (CasHelper.isEmpty(info.getString("recaccbankname"))) {
                errMsg.append(ResManager
                        .loadKDString("收款人实名不能为空！\n", "PaymentSubmitImpl_9", "fi-cas-business",
                                new Object[0]));
            }
        }else if (isNumber && paymentTerm.equals(ProceedsTypeEnum.TWO.getValue())) {
            // Term TWO checks the phone, then the area code, then the real name, and reports the
            // first one missing.
            if (CasHelper.isEmpty(info.getString("mobile"))) {
                errMsg.append(
                        String.format(new PaymentErrorCode().BILL_CANNOT_NULL().getMessage(),
                                ResManager.loadKDString("收款人电话", "PaymentSubmitImpl_14", "fi-cas-business",
                                        new Object[0]))).append('\n');
            }else if (CasHelper.isEmpty(info.getString("paymentareacode"))) {
                errMsg.append(
                        String.format(new PaymentErrorCode().BILL_CANNOT_NULL().getMessage(),
                                ResManager.loadKDString("收款人地区码", "PaymentSubmitImpl_15", "fi-cas-business",
                                        new Object[0]))).append('\n');
            }else if (CasHelper.isEmpty(info.getString("recaccbankname"))) {
                errMsg.append(ResManager
                        .loadKDString("收款人实名不能为空！\n", "PaymentSubmitImpl_9", "fi-cas-business",
                                new Object[0]));
            }
        }else if (isNumber && paymentTerm.equals(ProceedsTypeEnum.three.getValue())) {
            // Term THREE requires the payee email first, then the real name.
            if (CasHelper.isEmpty(info.getString("recemail"))) {
                errMsg.append(
                        String.format(new PaymentErrorCode().BILL_CANNOT_NULL().getMessage(),
                                ResManager.loadKDString("收款方邮箱", "PaymentSubmitImpl_16", "fi-cas-business",
                                        new Object[0]))).append('\n');
            }else if (CasHelper.isEmpty(info.getString("recaccbankname"))) {
                errMsg.append(ResManager
                        .loadKDString("收款人实名不能为空！\n", "PaymentSubmitImpl_9", "fi-cas-business",
                                new Object[0]));
            }
        }else if ("bei".equals(paymentchannel)) {
            // 正向付款时收款账号必填，其后依次校验收款人实名、收款银行
            if (isPositivePay && StringUtils.isBlank(info.getString("payeebanknum"))) {
                errMsg.append(
                        String.format(new PaymentErrorCode().BILL_CANNOT_NULL().getMessage(),
                                ResManager.loadKDString("收款账号", "PaymentSubmitImpl_5", "fi-cas-business",
                                        new Object[0]))).append('\n');
            }else if (CasHelper.isEmpty(info.getString("recaccbankname"))) {
                errMsg.append(ResManager
                        .loadKDString("收款人实名不能为空！\n", "PaymentSubmitImpl_9", "fi-cas-business",
                                new Object[0]));
            }else if (info.get("payeebank") == null && CasHelper.isEmpty(info.getString("payeebankname"))) {
                errMsg.append(
                        String.format(new PaymentErrorCode().BILL_CANNOT_NULL().getMessage(),
                                ResManager.loadKDString("收款银行", "PaymentSubmitImpl_6", "fi-cas-business",
                                        new Object[0]))).append('\n');
            }
        }

        Boolean isInformPayment=info.getBoolean("inforpayment");
        // Turning on payee notification requires a notification email.
        if (isInformPayment && CasHelper.isEmpty(info.getString("informrecemail"))) {
            errMsg.append(ResManager
                    .loadKDString("请填写通知收款人邮箱；如不需通知收款人，请关闭通知收款人按钮。",
                            "PaymentSubmitImpl_17", "fi-cas-business", new Object[0])).append('\n');
        }

        // With an entrust org, the payer account and settle type must be empty. Each filled one
        // adds a line after the shared prefix, so both filled gives the prefix and two lines.
        if (!CasHelper.isEmpty(entrustorg)) {//委托组织
            String entrustOrgPrefix = ResManager.loadKDString("委托付款组织不为空，","PaymentSubmitImpl_7", "fi-cas-business", new Object[0]);
            String errStr = "";
            if (!CasHelper.isEmpty(info.get("payeracctbank"))) {
                errStr += String.format(
                        new PaymentErrorCode().BILL_CAN_NULL().getMessage(),
                        ResManager.loadKDString("付款账号", "PaymentSubmitImpl_2", "fi-cas-business",
                                new Object[0])) + "\n";
            }
            if (!CasHelper.isEmpty(settleType)) {
                errStr += String.format(
                        new PaymentErrorCode().BILL_CAN_NULL().getMessage(),
                        ResManager.loadKDString("结算方式", "PaymentSubmitImpl_8", "fi-cas-business",
                                new Object[0])) + "\n";
            }
            if (!CasHelper.isEmpty(errStr)) {
                errMsg.append(entrustOrgPrefix).append(errStr);
            }
        } else {
            // Without an entrust org, the settle type and payment channel are required.
            if (CasHelper.isEmpty(settleType)) {
                errMsg.append(String.format(new PaymentErrorCode().BILL_CANNOT_NULL().getMessage(),
                        ResManager.loadKDString("结算方式", "PaymentSubmitImpl_8", "fi-cas-business",
                                new Object[0])))
                        .append('\n');
            }

            if (CasHelper.isEmpty(paymentchannel)) {
                errMsg.append(String.format(new PaymentErrorCode().BILL_CANNOT_NULL().getMessage(),
                        ResManager.loadKDString("支付渠道", "PaymentSubmitImpl_10", "fi-cas-business",
                                new Object[0])))
                        .append('\n');
            }
        }

        // The bei channel always requires usage, independent of the earlier bei branch. A bill can
        // therefore get both a payee message and this one.
        if ("bei".equals(paymentchannel)) {
            if (CasHelper.isEmpty(info.getString("usage"))) {
                errMsg.append(ResManager
                        .loadKDString("支付渠道为银企互联，转账附言不能为空\n", "PaymentSubmitImpl_12", "fi-cas-business",
                                new Object[0]));
            }
        }

        boolean isLinkagePayment = LinkagePaymentHelper.isLinkagePayment(info);
        // A linkage payment that has an inner account also requires usage. A linkage payment with
        // no inner account is not checked here.
        if( isLinkagePayment ){
            // 内部账户
            DynamicObject innerAccount = info.getDynamicObject("inneraccount");
            if (innerAccount != null) {
                if (StringUtils.isBlank(info.getString("usage"))) {
                    errMsg.append(ResManager
                            .loadKDString("与结算中心相关的联动支付，转账附言不能为空。", "PaymentBeforeSubmitValidator_1", "fi-cas-opplugin",
                                    new Object[0])).append('\n');
                }
            }
        }
        return errMsg.toString();
    }

    /**
     * True only for the bei channel with payment identify number FKBS01 and cross-border trade
     * type BOC05. These three together switch chkEmpty to the payment-term rules.
     */
    private boolean checkNumber(DynamicObject info){

        // 支付渠道
        String paymentchannel = info.getString("paymentchannel");
        // 交易类型编码
        String type = info.getString("crosstrantype.number");
        // 付款标识编码
        String number = info.getString("paymentidentify.number");
        if ("bei".equals(paymentchannel) && "FKBS01".equals(number)
                && "BOC05".equals(type)) {
            return true;
        }
        return false;
    }

    /**
     * Returns false only when the source bill type is bei_intelpay or cas_betransdetail, and true
     * when it is missing or anything else.
     */
    private boolean checkSourceTrans(DynamicObject info) {
        if (info.get("sourcebilltype") == null) {
            return true;
        }
        if ("bei_intelpay".equals(info.get("sourcebilltype").toString())
                || "cas_betransdetail".equals(info.get("sourcebilltype").toString())) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Adds the exception's message at the given level and marks the whole validate result as
     * failed, so one failing bill sets the batch result to unsuccessful.
     */
    protected void exceptionProcess(ExtendedDataEntity dataEntity, Exception e, ErrorLevel error) {
        this.addMessage(dataEntity, e.getMessage(), error);
        this.getValidateResult().setSuccess(false);
    }
    /**
     * 是否支持银企互联
     */
    private boolean isBeiBePay(DynamicObject info) {
        DynamicObject payerAcctBank = info.getDynamicObject("payeracctbank");
        // The payer bank account must be present and have issetbankinterface true. Unlike the
        // case-sensitive "bei" checks in chkEmpty, the channel comparison here ignores case.
        if (payerAcctBank != null && (boolean) payerAcctBank.get("issetbankinterface") && "bei".equalsIgnoreCase(info.getString("paymentchannel"))) {
            return true;
        }
        return false;
    }

    /**
     * 跨境付款且付款标识类型为0时返回false，否则返回true
     */
    private Boolean isCrossTranType(DynamicObject info) {
        Boolean isCrossPay = info.getBoolean("iscrosspay");
        DynamicObject paymentIdentify = info.getDynamicObject("paymentidentify");
        // Only a cross-border payment whose identify type is "0" returns false. A missing identify
        // returns true, which keeps the bank-number rule in validate active.
        if (isCrossPay && null != paymentIdentify && "0".equals(paymentIdentify.getString("type"))) {
            return false;
        }
        return true;
    }
}
