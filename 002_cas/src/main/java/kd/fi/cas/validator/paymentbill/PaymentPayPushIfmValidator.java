/*
 * Checks each selected payment bill before it is pushed to internal settlement. Bill statuses,
 * whether each payer account is internal, and which payer accounts the bill's org may use are each
 * looked up once for the whole batch. The loop then reads these results back for each bill. Each
 * check either records an error through addErrorMessage or a message through addMessage. Many
 * checks use continue so that a bill is not checked further after that failure. A closed payer
 * account throws instead, which ends validation for the rest of the batch.
 */
package kd.fi.cas.validator.paymentbill;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.errorcode.CasErrorCode;
import kd.fi.cas.business.errorcode.PaymentErrorCode;
import kd.fi.cas.business.helper.LinkagePaymentHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.BillStatusHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.PayBillCrossHelper;
import kd.fi.cas.helper.PaymentBillPluginHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 提交内部结算校验器
 */
public class PaymentPayPushIfmValidator extends AbstractValidator {

    private static final Log LOGGER = LogFactory.getLog(PaymentPayPushIfmValidator.class);

    /**
     * Resource project for most texts loaded here; the closed-account text at the payer check uses
     * a different project.
     */
    private static final String SYSTEM_TYPE = "fi-cas-opplugin";

    @Override
    public void validate() {
        LOGGER.info("PaymentPayPushIfmValidator.validate");
        List<Long> ids = Arrays.stream(this.dataEntities).map(o -> o.getDataEntity().getLong("id")).collect(Collectors.toList());
        List<DynamicObject> dynamicObjects = Arrays.stream(this.dataEntities).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        // Status is taken from this lookup by id, not from the billstatus field of the in-memory
        // bill.
        Map<Long,String> idStatusMap = BillStatusHelper.batchIdToStatus("cas_paybill",ids);

        // Keyed by bill id. Its values are unboxed in the checks below, so each bill id needs an
        // entry.
        Map<Long,Boolean> idToIsIfm = PayBillCrossHelper.batchIsIfmAcc(dynamicObjects, "payeracctbank");
        // Keyed by the bill object itself, so the later lookup works only with the same instance
        // taken from dataEntities.
        Map<DynamicObject, Boolean> objCanUseAcc = AccountBankHelper.batchCanUseAccountMap(dynamicObjects);
        CasErrorCode casErrorCode = new CasErrorCode();
        PaymentErrorCode paymentErrorCode = new PaymentErrorCode();
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            // A bill that is already BEING gets its own message here, not the generic audited-only
            // message below.
            if (BillStatusEnum.BEING.getValue().equals(idStatusMap.get(info.getLong("id")))) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("已提交结算中心的付款单不允许再次提交！", "PaymentPayPushIfmValidator_10", SYSTEM_TYPE, new Object[0]));
                continue;
            }
            // Only AUDIT passes. A bill whose id has no status in the map gets null here and is
            // rejected.
            if (!BillStatusEnum.AUDIT.getValue().equals(idStatusMap.get(info.getLong("id")))) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("只有已审核状态的单据允许提交内部结算。", "PaymentPayPushIfmValidator_13", SYSTEM_TYPE, new Object[0]));
                continue;
            }

            // Per the message, a true result marks a passive payment, which is stopped here.
            if(PaymentBillPluginHelper.payIdentify(info)){
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("被动付款业务不允许提交内部结算，请操作确认付款！", "PaymentPayPushIfmValidator_11", SYSTEM_TYPE, new Object[0]));
                continue;
            }
            // Linkage payments are judged by their linked inner account and usage text instead of
            // by whether the payer account is internal. Both linkage checks can add errors to the
            // same bill.
            boolean isLinkagePayment = LinkagePaymentHelper.isLinkagePayment(info);
            if (!isLinkagePayment) {
                if (!idToIsIfm.get(info.getLong("id"))) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("付款账户不是内部账户不能提交内部结算！", "PaymentPayPushIfmValidator_0", SYSTEM_TYPE, new Object[0]));
                }
            } else {
                if (info.getDynamicObject("inneraccount") == null) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("联动支付提交内部结算付款账户必须关联内部账户！", "PaymentPayPushIfmValidator_14", SYSTEM_TYPE, new Object[0]));
                }
                if (StringUtils.isBlank(info.getString("usage"))) {
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("联动支付提交内部结算，转账附言必填。", "PaymentPayPushIfmValidator_6", SYSTEM_TYPE, new Object[0]));
                }

            }
            // Bills whose source type is one of these three transaction types are reported and
            // skip every later check. Both sourcebillid and sourcebilltype must be non-empty for
            // this to apply.
            if (!CasHelper.isEmpty(info.get("sourcebillid")) && !CasHelper.isEmpty(info.get("sourcebilltype"))
                    && (info.getString("sourcebilltype").equals("bei_transdetail_cas") || info.getString("sourcebilltype").equals("bei_transdetail")
                            || info.getString("sourcebilltype").equals("bei_intelpay"))) {
                addMessage(dataEntity, ResManager.loadKDString("由交易明细生成的付款单，不允许再提交内部结算", "PaymentPayPushIfmValidator_9", SYSTEM_TYPE, new Object[0]));
                continue;
            }
            // A different-currency bill gets an error, but checking continues so further problems
            // are also reported.
            if (info.getBoolean("isdiffcur")) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("内部金融暂不支持异币别支付处理，请确认后再操作!", "PaymentPayPushIfmValidator_8", SYSTEM_TYPE, new Object[0]));
            }
            String recBankNumber = info.getString("recbanknumber");
            Object bankPkValue = info.get("payeeacctbank");
            boolean isInnerAcc = PayBillCrossHelper.isInnerAcct(bankPkValue);
            // The payee bank number may be empty only when the payee account is internal. For
            // example, an external payee with no recbanknumber stops here.
            if (!isInnerAcc && CasHelper.isEmpty(recBankNumber)) {
                addMessage(dataEntity,
                        ResManager.loadKDString("收款行名行号为空，不能提交内部结算。", "PaymentPayPushIfmValidator_7", SYSTEM_TYPE, new Object[0]));
                continue;
            }
            // 检查当前组织是否已经启用
            if (!SystemStatusCtrolHelper.isInitEnable(info.getDynamicObject("org").getLong("id"))) {
                addMessage(dataEntity, SystemStatusCtrolHelper
                        .getNotInitMsg(CasHelper.getLocalValue(info.getDynamicObject("org"), "name")));
                continue;
            }
            DynamicObject payerAcctBank = info.getDynamicObject("payeracctbank");
            // For a missing payer account, the field label is formatted into the BILL_CANNOT_NULL
            // message.
            if (payerAcctBank == null) {
                addMessage(dataEntity, String.format(paymentErrorCode.BILL_CANNOT_NULL().getMessage(),
                        ResManager.loadKDString("付款账户", "PayentBillCommitBEValidator_2", SYSTEM_TYPE, new Object[0])));
                continue;
            }else{
                if(AccountBankHelper.isClosed(payerAcctBank.getLong("id"))){
                    // Unlike the per-bill messages elsewhere, this throw aborts validate for every
                    // remaining bill in the batch.
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("账户%s当前状态为已销户，暂无法进行业务处理。",
                                    "PaymentErrorCode_47",
                                    "fi-cas-business",
                                    new Object[0]), payerAcctBank.getString("number")
                    ));
                }
            }

            // 收款人名称和收款账户名不能为空
            if (CasHelper.isEmpty(info.getString("payeename")) || CasHelper.isEmpty(info.getString("recaccbankname"))) {
                // One message covers both fields: it fires when either payeename or recaccbankname
                // is empty.
                addMessage(dataEntity,
                        ResManager.loadKDString("收款人实名为空，不能提交内部结算。", "PaymentPayPushIfmValidator_1", SYSTEM_TYPE, new Object[0]));
            }

            // 收款账号为空
            if (CasHelper.isEmpty(info.getString("payeebanknum"))) {
                addMessage(dataEntity,
                        ResManager.loadKDString("收款账号为空，不能提交内部结算。", "PaymentPayPushIfmValidator_2", SYSTEM_TYPE, new Object[0]));
            }

            // The province, city and country checks apply only when iscrosspay is false and the
            // payer account is not internal. Each empty field adds its own message.
            if (!info.getBoolean("iscrosspay") && !idToIsIfm.get(info.getLong("id"))) {
                // 收款方省为空
                if (CasHelper.isEmpty(info.getString("recprovince"))) {
                    addMessage(dataEntity, ResManager.loadKDString("收款方省为空，不能提交内部结算。", "PaymentPayPushIfmValidator_3", SYSTEM_TYPE, new Object[0]));
                }
                // 收款方市为空
                if (CasHelper.isEmpty(info.getString("reccity"))) {
                    addMessage(dataEntity, ResManager.loadKDString("收款方市为空，不能提交内部结算。", "PaymentPayPushIfmValidator_4", SYSTEM_TYPE, new Object[0]));
                }

                // 收款方国家为空
                if (CasHelper.isEmpty(info.getString("reccountry"))) {
                    addMessage(dataEntity, ResManager.loadKDString("收款方国家为空，不能提交内部结算。", "PaymentPayPushIfmValidator_5", SYSTEM_TYPE, new Object[0]));
                }
            }
            // When this org parameter is off, the account authorisation and status checks below
            // are skipped entirely.
            boolean tm018 = SystemParameterHelper.isBizBillCommitBe(info.getDynamicObject("org").getLong("id"));
            if (tm018) {
                DynamicObject accountBank = info.getDynamicObject("payeracctbank");
                // Uses the same bill instance that built the map. A bill the org cannot use stops
                // here before its status is read.
                if (!objCanUseAcc.get(info)) {
                    addMessage(dataEntity, casErrorCode.ORG_NOT_ACCTAUTH().getMessage());
                    continue;
                }
                // payeracctbank cannot be null here, because a null value already hit continue
                // above. Only id and acctstatus are reloaded from cache.
                accountBank = BusinessDataServiceHelper.loadSingleFromCache(accountBank.getPkValue(), "bd_accountbanks",
                        "id, acctstatus");
                if (!"normal".equals(accountBank.getString("acctstatus"))) {
                    // A non-normal status of freeze reports the freeze message. Any other
                    // non-normal value, including null, reports the closed-account message.
                    if ("freeze".equals(accountBank.getString("acctstatus"))) {
                        addMessage(dataEntity, casErrorCode.ACCT_IS_FREEZE().getMessage());
                    }else {
                        addMessage(dataEntity, casErrorCode.ACCT_IS_CLOSE().getMessage());
                    }
                }
            }
        }
    }
}
