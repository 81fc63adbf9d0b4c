/*
 * Validates payment bills before save. It adds an error to each failing bill, but throws to stop
 * the whole batch when a virtual settlement type is paired with a non-virtual payer bank account.
 * The stored actual paid amounts of all bills are read in one query first, so that when the
 * save_issupplecontract option variable is set, each edited amount can be compared with its stored
 * value. Each bill then gets payee, paid-amount, payer-account and cash-fee checks, after which
 * that option variable is removed. validMatchInfo separately checks new bills sourced from
 * transaction details against upstream and downstream bills, using returned data from option
 * variables or from a matching rule.
 */
package kd.fi.cas.validator.paymentbill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.business.opservice.helper.RecPayRuleHelper;
import kd.fi.cas.business.opservice.helper.ValidAndSetMatchInfoHelper;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.enums.SettleMentTypeEnum;
import kd.fi.cas.helper.BaseDataHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.util.EmptyUtil;

public class PaymentSaveValidator extends AbstractValidator {

    private static Log logger = LogFactory.getLog(PaymentSaveValidator.class);

    private static final List<String> SRCBILL_TYPES = Arrays.asList("bei_transdetail_cas","bei_transdetail", "bei_intelpay") ;

    @Override
    public void validate() {
        logger.info("PaymentSaveValidator validate start");

        // Ids of all bills in the batch, so their stored paid amounts are read in a single query
        // instead of one query per bill.
        Long[] pkIds = Arrays.stream(this.dataEntities).parallel().map(d -> d.getDataEntity().getLong("id")).toArray(Long[]::new);
        DynamicObjectCollection actPayAmts = QueryServiceHelper.query("cas_paybill",
                "id,actpayamt", new QFilter[]{new QFilter("id", "in", pkIds)});
        // Maps bill id to the actual paid amount stored in the database; an id with no stored row
        // has no key, so the lookup below returns null for it.
        Map<Long, BigDecimal> actPayAmtMap = actPayAmts.parallelStream().collect(Collectors.toMap(d -> d.getLong("id"), d -> d.getBigDecimal("actpayamt")));

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            String paymentChannel = info.getString("paymentchannel");
            // On the counter channel a bill needs either a payee reference or a payee name; it
            // fails only when both are empty.
            if(PaymentChannelEnum.COUNTER.getValue().equals(paymentChannel) && StringUtils.isEmpty(info.getString("payee")) && StringUtils.isEmpty(info.getString("payeename"))) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("收款人必填！", "PaymentErrorCode_41", "fi-cas-business"));
            }
            // When this option variable is set, the save may not change the actual paid amount, so
            // the bill's current value is compared with the stored one.
            if (this.getOption().containsVariable("save_issupplecontract")) {
                BigDecimal editedAmt = info.getBigDecimal("actpayamt");
                BigDecimal actPayAmt = actPayAmtMap.get(info.getLong("id"));
                String amtStr = "";
                // When CasHelper reports either amount empty, the bill is rejected and the message
                // is formatted with the amount text still empty.
                if (CasHelper.isEmpty(actPayAmt) || CasHelper.isEmpty(editedAmt)) {
                    addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("修改后的实付金额数值与原来金额数值【%s】不一致,不能保存",
                                            "PaymentSaveValidator_1", "fi-cas-opplugin"),
                                    amtStr));
                } else {
                    // Rounding is only for the message: a stored 1234.565 shows as 1234.57, while
                    // the comparison below uses the unrounded value.
                    amtStr = actPayAmt.setScale(2, RoundingMode.HALF_UP).toString();
                    // compareTo ignores scale, so 100.0 and 100.00 count as equal, where equals
                    // would treat them as different.
                    if (editedAmt.compareTo(actPayAmt) != 0) {
                        addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("修改后的实付金额数值与原来金额数值【%s】不一致,不能保存",
                                                "PaymentSaveValidator_1", "fi-cas-opplugin"),
                                        amtStr));
                    }
                }

            }
//校验付款人银行账号和现金账号
            DynamicObject cash = info.getDynamicObject("payeracctcash");
            DynamicObject accBank = info.getDynamicObject("payeracctbank");
            if (EmptyUtil.isNoEmpty(cash) && EmptyUtil.isNoEmpty(accBank)) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("银行账号和现金账号不能同时存在",
                                "PaymentSaveValidator_5", "fi-cas-opplugin"));
            }
            DynamicObject settleType = info.getDynamicObject("settletype");
            if(settleType != null && SettleMentTypeEnum.MONEY.getValue().equals(settleType.getString("settlementtype"))){
                boolean singlestream = info.getBoolean("singlestream");
                BigDecimal fee = info.getBigDecimal("fee");
                // Cash settlement carries no fee, so a separate fee stream flag or any non-zero
                // fee, positive or negative, is an error.
                if(singlestream || fee.compareTo(BigDecimal.ZERO)!=0 ){
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("现金支付业务，不涉及手续费，请关闭手续分独立流水标识并保证手续费金额为0",
                                    "PaymentSaveValidator_6", "fi-cas-opplugin"));
                }
            }

        }
        // Removed only after every bill is checked, so later containsVariable checks on this
        // option no longer see it.
        this.getOption().removeVariable("save_issupplecontract");

        //虚拟账户和结算方式为【虚拟】校验
        Long[] virBankIds = Arrays.stream(this.dataEntities).parallel()
                .filter(d -> BaseDataHelper.isSettleTypeVirtual(d.getDataEntity().getDynamicObject("settletype"))
                        && d.getDataEntity().getDynamicObject("payeracctbank") != null
                )
                .map(d -> d.getDataEntity().getDynamicObject("payeracctbank").getLong("id")).toArray(Long[]::new);
        if(EmptyUtil.isNoEmpty(virBankIds)){
            QFilter[] qFilters = new QFilter[]{new QFilter("id", "in", virBankIds), VisibleVirtualAcctHelper.virtualAcctQf()};
            // Every account named must be virtual, not just one of them.
            boolean exists = QueryServiceHelper.query("bd_accountbanks", "id", qFilters).size() == Arrays.stream(virBankIds).distinct().count();
            if(!exists){
                // Unlike the per-bill errors above, this throws and stops validation of the whole
                // batch.
                throw new KDBizException(ResManager.loadKDString("虚拟结算方式只能选择虚拟银行账户", "PaymentSaveValidator_3", "fi-cas-opplugin"));
            }
        }
        logger.info("PaymentSaveValidator validate end");
    }

    /**
     * 面向自由挂接类型的交易明细，自动下推付款单时，校验对应明细是否匹配上下游单据
     *
     * @param dataEntity
     */
    private void validMatchInfo(ExtendedDataEntity dataEntity) {
        DynamicObject info = dataEntity.getDataEntity();
        String sourceBillType = info.getString("sourcebilltype");
        // Bills whose source type is outside SRCBILL_TYPES, including a null source type, need no
        // matching.
        if (!SRCBILL_TYPES.contains(sourceBillType)) {
            return;
        }

        // Only bills not loaded from the database, that is new bills, are matched.
        if (!info.getDataEntityState().getFromDatabase()) {
            Map<String, Object> returnDataMap = null;

            // The three option variables are read in turn, and each one found overwrites the map,
            // so if several are set the last one, returnDataByOpHandMerge, wins.
            if (this.getOption().containsVariable("returnDataByOpHolding")) {
                String returnDataStr = this.getOption().getVariableValue("returnDataByOpHolding");
                returnDataMap = (Map<String, Object>) SerializationUtils.fromJsonString(returnDataStr, Map.class);
                logger.info("代扣");//代扣
            }
            if (this.getOption().containsVariable("returnDataByOpHand")) {
                String returnDataStr = this.getOption().getVariableValue("returnDataByOpHand");
                returnDataMap = (Map<String, Object>) SerializationUtils.fromJsonString(returnDataStr, Map.class);
                logger.info("手工入账");//手工入账
            }
            if (this.getOption().containsVariable("returnDataByOpHandMerge")) {
                String returnDataStr = this.getOption().getVariableValue("returnDataByOpHandMerge");
                returnDataMap = (Map<String, Object>) SerializationUtils.fromJsonString(returnDataStr, Map.class);
                logger.info("手工合并入账");//手工合并入账
            }

            // Returned data means the bill came from an automatic push-down or a manual match, so
            // the matching rule is not consulted.
            if (null != returnDataMap && returnDataMap.size() > 0) {//有返回信息，说明走了自动下推或手动勾对
                logger.info("校验交易明细下推并保存付款单,不走规则,返回信息" + returnDataMap);
                String payeetype = (String) returnDataMap.get("e_payeetype");
                Object eRecer = returnDataMap.get("e_recer");

                // Matching is validated only when the returned data has no e_recer value.
                if (EmptyUtil.isEmpty(eRecer)) {
                    try {
                        ValidAndSetMatchInfoHelper.validAndSetMatchInfo(info, payeetype, "pay");
                    } catch (Exception ee) {
                        String message = ee.getMessage();
                        addErrorMessage(dataEntity, message);
                    }
                }
            } else {//走规则，返回信息
                // Without returned data, the payee type and e_recer come from the pay-side
                // matching rule instead.
                Map<String, Object> returnPay = RecPayRuleHelper.getInfoByMatchRule(info, "pay");//只走规则
                if (!CasHelper.isEmpty(returnPay) && returnPay.size() > 0) {//但凡有数据，说明走了规则
                    logger.info("校验交易明细下推并保存付款单,返回信息returnPay" + returnPay);

                    try {
                        String payeeType = (String) returnPay.get("e_payeetype");
                        Object eRecer = returnPay.get("e_recer");
                        if (EmptyUtil.isEmpty(eRecer)) {//自由挂接类型时，才判断
                            ValidAndSetMatchInfoHelper.validAndSetMatchInfo(info, payeeType, "pay");
                        }
                    } catch (Exception ee) {
                        String message = ee.getMessage();
                        addErrorMessage(dataEntity, message);
                    }

                }
            }

        }


    }
}
