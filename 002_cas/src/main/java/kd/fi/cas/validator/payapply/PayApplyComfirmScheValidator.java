/*
 * Checks each payment application bill before its payments are confirmed for scheduling, and adds
 * an error message for every rule it breaks. Bill-level checks come first: the bill must be saved
 * and not voided, must not be in the submitted state, and must be unpaid. Entry checks follow: the
 * application entries must exist with none under change, at least one payment row must still be
 * unpaid, and the two entry totals must match. Each payment row's settlement type, payer account
 * and payment channel are then checked, and a warning can be added for bank-enterprise payments
 * that have no transfer note.
 */
package kd.fi.cas.validator.payapply;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.cas.enums.PayApplyBillStatusEnum;
import kd.fi.cas.enums.PayApplyPayStatusEnum;
import kd.fi.cas.enums.PayApplyRecChgStatusEnum;
import kd.fi.cas.enums.PayStatusEnum;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.opplugin.payapply.PayApplyComfirmScheOp;
import kd.fi.cas.util.EmptyUtil;

/**
 * @Description 付款申请单确认排款校验器
 */
public class PayApplyComfirmScheValidator extends AbstractValidator {

    /**
     * Shared static logger, written once per payment row at the end of the row loop with the bill
     * number and the running result.
     */
    private static Log logger = LogFactory.getLog(PayApplyComfirmScheOp.class);

    /**
     * Runs over every bill in dataEntities, and only adds messages to the validation context; it
     * never returns or throws a verdict itself.
     */
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject payApplyDy = dataEntity.getDataEntity();
            // result collects whether any check failed for this bill. isForceStop is set only for
            // an unsaved or voided bill, and it suppresses every later check so that such a bill
            // gets just those one or two messages.
            boolean result = true;
            boolean isForceStop = false;
            // A null primary key maps to 0, and otherwise the key's text is parsed as a long. So
            // an unsaved bill, whether its key is null or 0, fails the next test.
            long id = Optional.ofNullable(payApplyDy.getPkValue()).map(o -> Long.parseLong(o.toString())).orElseGet(() -> 0L);
            if (0 == Long.compare(id, 0L)) {
                //请先保存单据，再进行确认排款操作
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请先保存单据，再进行确认排款操作", "PayApplyBatchScheValidator_7", "fi-cas-opplugin", new Object[0]));
                result = false;
                isForceStop = true;
            }
            if (payApplyDy.getBoolean("invalidflag")) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("付款申请单已经作废，不支持进行业务处理。", "PayApplyComfirmScheValidator_0", "fi-cas-opplugin", new Object[0]));
                result = false;
                isForceStop = true;
            }
            String billStatus = payApplyDy.getString("billstatus");
            if (!isForceStop) {
                // Only the submitted state is rejected here; saved and any other states pass this
                // check, in line with the message that only saved or audited bills may proceed.
                if (PayApplyBillStatusEnum.SUBMIT.getValue().equals(billStatus)) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("只有暂存或者审核通过的付款申请单允许操作确认排款", "PayApplyComfirmScheValidator_16", "fi-cas-opplugin", new Object[0]));
                    result = false;
                }
            }
            String headerstatus = payApplyDy.getString("paidstatus");
            if (!isForceStop) {
                // The header paid status must equal the not-paying value exactly, so a partly
                // paid, fully paid or empty status is rejected.
                if (!PayApplyPayStatusEnum.NOTPAYING.getValue().equals(headerstatus)) {
                    //非未付款单据，不支持进行确认排款处理
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("非未付款单据，不支持进行确认排款处理", "PayApplyComfirmScheValidator_15", "fi-cas-opplugin", new Object[0]));
                    result = false;
                }
            }
            // Only entries in the changing state are added, so the set works as a flag: it is
            // non-empty when at least one application entry is under change.
            Set<String> chgStatus = new HashSet<>(16);
            DynamicObjectCollection applyEntryCol = payApplyDy.getDynamicObjectCollection("cas_payapplyentry");
            BigDecimal payApplyAmt = BigDecimal.ZERO;
            // When the entry collection is null or empty, the empty-entry error is raised and the
            // totals stay at zero.
            if (!isForceStop && (null == applyEntryCol || applyEntryCol.size() == 0)) {
                //请先填写申请明细再发起排款
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请先填写申请明细再发起排款", "PayApplyComfirmScheValidator_12", "fi-cas-opplugin", new Object[0]));
                result = false;
            } else {
                for (DynamicObject entry : applyEntryCol) {
                    String chgstatus = entry.getString("e_chgstatus");
                    // Every application entry's payee amount is summed whatever its change status,
                    // e.g. entries of 100 and 50 give payApplyAmt 150.
                    payApplyAmt = payApplyAmt.add(entry.getBigDecimal("e_payeeamount"));
                    if (chgstatus.equals(PayApplyRecChgStatusEnum.CHGING.getValue())) {
                        chgStatus.add(chgstatus);
                    }
                }
            }
            if (!isForceStop && !chgStatus.isEmpty()) {
                //所选数据的申请分录数据存在变更中状态，不支持进行确认排款处理
                this.addErrorMessage(dataEntity, ResManager.loadKDString("所选数据的申请分录数据存在变更中状态，不支持进行确认排款处理", "PayApplyComfirmScheValidator_14", "fi-cas-opplugin", new Object[0]));
                result = false;
            }
            DynamicObjectCollection payApplyEntryCol = payApplyDy.getDynamicObjectCollection("cas_payinfo");
            Set<String> status = new HashSet<>(16);
            BigDecimal payInfoAmt = BigDecimal.ZERO;
            // This loop runs even for force-stopped bills, but its outcomes are only used behind
            // isForceStop guards.
            for (DynamicObject entry : payApplyEntryCol) {
                String payStatus = entry.getString("entry_paystatus");
                // status becomes non-empty as soon as one payment row is still not paying; if
                // every row is scheduled, paid or cancelled, the bill has nothing left to confirm.
                if (payStatus.equals(PayStatusEnum.NOTPAYING.getValue())) {
                    status.add(payStatus);
                }
                // Cancelled rows are left out of the total, e.g. rows 100 (not paying), 50
                // (cancelled) and 50 (paid) give payInfoAmt 150.
                if (!payStatus.equals(PayStatusEnum.CLANCEL.getValue())) {
                    payInfoAmt = payInfoAmt.add(entry.getBigDecimal("entry_payeeamount"));
                }
            }
            if (!isForceStop && status.isEmpty()) {
                //均已排款或者下推付款，无需进行确认排款
                this.addErrorMessage(dataEntity, ResManager.loadKDString("均已排款或者下推付款，无需进行确认排款", "PayApplyComfirmScheValidator_13", "fi-cas-opplugin", new Object[0]));
                result = false;
            }
            // compareTo ignores scale, so 150.00 and 150.0 count as equal; with the sample numbers
            // above, 150 against 150 passes.
            if (!isForceStop && payInfoAmt.compareTo(payApplyAmt) != 0) {
                //付款明细总金额和申请明细总金额不一致，不支持排款
                this.addErrorMessage(dataEntity, ResManager.loadKDString("付款明细总金额和申请明细总金额不一致，不支持排款", "PayApplyComfirmScheValidator_19", "fi-cas-opplugin", new Object[0]));
                result = false;
            }
            if (!isForceStop) {
                // count is the 1-based payment row number put into each row message, and it is
                // advanced at the end of every iteration.
                int count = 1;
                for (DynamicObject payApplyEntry : payApplyEntryCol) {
                    //结算方式
                    DynamicObject settlementTypeObj = payApplyEntry.getDynamicObject("entry_settlementtype");
                    if (null == settlementTypeObj) {
                        //当前单的付款明细分录第 {0} 行：结算方式为空，不允许进行排款操作
                        this.addErrorMessage(dataEntity, ResManager.loadKDString(String.format("当前单的付款明细分录第 %s 行：结算方式为空，不允许进行排款操作", count), "PayApplyComfirmScheValidator_2", "fi-cas-opplugin", new Object[0]));
                        result = false;
                    }
                    //付款账户（银行账户）
                    DynamicObject payAcctObj = payApplyEntry.getDynamicObject("entry_payeraccbank");
                    if (null == payAcctObj) {
                        //当前单的付款明细分录第 {0} 行：付款账户为空，不允许进行排款操作
                        this.addErrorMessage(dataEntity, ResManager.loadKDString(String.format("当前单的付款明细分录第 %s 行：付款账户为空，不允许进行排款操作", count), "PayApplyComfirmScheValidator_3", "fi-cas-opplugin", new Object[0]));
                        result = false;
                    }
                    //支付渠道
                    String paymentChannel = payApplyEntry.getString("entry_paymentchannel");
                    if (EmptyUtil.isEmpty(paymentChannel)) {
                        //当前单的付款明细分录第 {0} 行：支付渠道为空，不允许进行排款操作
                        this.addErrorMessage(dataEntity, ResManager.loadKDString(String.format("当前单的付款明细分录第 %s 行：支付渠道为空，不允许进行排款操作", count), "PayApplyComfirmScheValidator_4", "fi-cas-opplugin", new Object[0]));
                        result = false;
                    }
                    // The deeper checks need all three fields, so a row missing any of them gets
                    // only its missing-field errors.
                    if (null != settlementTypeObj
                            && null != payAcctObj
                            && !EmptyUtil.isEmpty(paymentChannel)) {
                        //是否继续判断
                        boolean judge = true;
                        String type = settlementTypeObj.getString("settlementtype");
                        // A cash settlement type is rejected, and judge is cleared so the account
                        // query and channel check are skipped for this row.
                        if (SettleMentTypeEnum.MONEY.getValue().equals(type)) {
                            //当前单的付款明细分录第 {0} 行：结算方式暂不支持现金类型，不允许进行排款操作
                            this.addErrorMessage(dataEntity, ResManager.loadKDString(String.format("当前单的付款明细分录第 %s 行：结算方式暂不支持现金类型，不允许进行排款操作", count), "PayApplyComfirmScheValidator_5", "fi-cas-opplugin", new Object[0]));
                            result = false;
                            judge = false;
                        }
                        if (judge) {
                            //过滤：账户状态正常
                            QFilter filter = new QFilter("acctstatus", "=", "normal");
                            // 查询在业务组织中的银行账户
                            DynamicObject payOrg = payApplyDy.getDynamicObject("payorg");
                            // The payment organisation's key is parsed to a long to build the
                            // organisation's base-data visibility filter on bank accounts.
                            QFilter acctFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountbanks", Long.valueOf(payOrg.getPkValue().toString()));
                            filter.and(acctFilter);
                            //付款账户币别包含申请单收款币别
                            DynamicObject payeeCurrency = payApplyDy.getDynamicObject("payeecurrency");
                            Object acctCurrencyId = null;
                            if (null != payeeCurrency) {
                                acctCurrencyId = payeeCurrency.getPkValue();
                            }
                            // The currency field on the account is multi-valued, so the payee
                            // currency id is matched with an in test against its base-data ids.
                            filter.and("currency.fbasedataid.id", "in", acctCurrencyId);
                            filter.and("id", "=", payAcctObj.getPkValue());
                            boolean exist = QueryServiceHelper.exists("bd_accountbanks", new QFilter[]{filter});
                            if (!exist) {
                                //当前单的付款明细分录第 {0} 行：付款帐号使用组织不为付款组织或币别不包含收款币别或账户状态为非正常的银行账号，不允许进行排款操作
                                this.addErrorMessage(dataEntity, ResManager.loadKDString(String.format("当前单的付款明细分录第 %s 行：付款帐号使用组织不为付款组织或币别不包含收款币别或账户状态为非正常的银行账号，不允许进行排款操作", count), "PayApplyComfirmScheValidator_6", "fi-cas-opplugin", new Object[0]));
                                judge = false;
                                result = false;
                            }
                        }
                        // Only reached when the account query succeeded, so the channel is checked
                        // against an account that is known to be valid.
                        if (judge) {
                            //根据账户的银企联、网上银行设置校验支付渠道
                            boolean issetbankinterface = payAcctObj.getBoolean("issetbankinterface");
                            boolean isopenbank = payAcctObj.getBoolean("isopenbank");
                            List<String> values = new ArrayList<>(10);
                            // Allowed channels by the account's two flags: both set gives
                            // bank-enterprise, online bank and counter; bank interface only gives
                            // bank-enterprise and counter; online bank only gives online bank and
                            // counter; neither gives counter only.
                            if (issetbankinterface) {
                                if (isopenbank) {
                                    //①仅勾选“设置银企联”：支持银企联、柜台
                                    //②仅勾选“网上银行”：支持网上银行、柜台
                                    //③同时勾选“设置银企联”和“网上银行”：支持银企联、网上银行、柜台
                                    values = new ArrayList<String>(3) {{
                                        add(PaymentChannelEnum.BEI.getValue());
                                        add(PaymentChannelEnum.ONLINEBANK.getValue());
                                        add(PaymentChannelEnum.COUNTER.getValue());
                                    }};
                                } else {
                                    values = new ArrayList<String>(2) {{
                                        add(PaymentChannelEnum.BEI.getValue());
                                        add(PaymentChannelEnum.COUNTER.getValue());
                                    }};
                                }
                            } else {
                                if (isopenbank) {
                                    values = new ArrayList<String>(2) {{
                                        add(PaymentChannelEnum.ONLINEBANK.getValue());
                                        add(PaymentChannelEnum.COUNTER.getValue());
                                    }};
                                } else {
                                    values = new ArrayList<String>(2) {{
                                        add(PaymentChannelEnum.COUNTER.getValue());
                                    }};
                                }
                            }
                            // e.g. an account with only isopenbank set and a row channel of
                            // bank-enterprise gives the list online bank and counter, which lacks
                            // the channel, so the row is rejected.
                            if (!values.contains(paymentChannel)) {
                                this.addErrorMessage(dataEntity, ResManager.loadKDString(String.format("当前单的付款明细分录第 %s 行：支付渠道的不满足要求，不允许进行排款操作", count), "PayApplyComfirmScheValidator_7", "fi-cas-opplugin", new Object[0]));
                                result = false;
                                judge = false;
                            }
                        }
                    }
                    // result covers the whole bill, so once any earlier bill check or earlier row
                    // has failed, this row and later rows get no transfer-note warning.
                    if (result) {
                        String usage = payApplyEntry.getString("entry_usage");
                        if (PaymentChannelEnum.BEI.getValue().equals(paymentChannel)) {
                            // Added at Warning level, which asks the user whether to continue;
                            // result is left unchanged, so the warning alone does not block the
                            // bill.
                            if (EmptyUtil.isEmpty(usage)) {
                                //银企互联未填写转账附言时提示是否继续
                                this.addMessage(dataEntity,
                                        ResManager.loadKDString("操作确认", "PayApplyComfirmScheValidator_8", "fi-cas-opplugin", new Object[0]),
                                        ResManager.loadKDString("支付渠道为银企互联，但转账附言未填写，是否继续？", "PayApplyComfirmScheValidator_9", "fi-cas-opplugin", new Object[0]),
                                        ErrorLevel.Warning);
                            }
                        }
                    }
                    // The logged result is cumulative for the bill up to this row, not the result
                    // of this row alone.
                    logger.info(String.format("申请单【%s】确认排款校验结果: {%s};", payApplyDy.getString("billno"), result));
                    count++;
                }
            }
        }
    }
}
