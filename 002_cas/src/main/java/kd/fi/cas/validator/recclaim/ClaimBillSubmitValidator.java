/*
 * Validates claim bills on submit, adding an Error-level message to each entity that breaks a rule
 * instead of stopping at the first one. Each claim first goes through a settlement-centre check on
 * its receipt type. It is then matched by claimno to its claim-centre bill, whose fee, unclaimed
 * amount and flags feed separate amount checks for payment claims and receipt claims. Both
 * branches end with the required-field checks in checkFields, which reports through message. Three
 * cases end a claim's remaining checks early: a failed settlement-centre check, a missing
 * claim-centre bill, or a non-zero row fee on a fee-supplemented receipt notice.
 */
package kd.fi.cas.validator.recclaim;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.helper.RecBillOverAmountHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.enums.ClaimTypeEnum;
import kd.fi.cas.enums.PayAndRecBizTypeEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.RecClaimHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;

public class ClaimBillSubmitValidator extends AbstractValidator {
	@Override
    public void validate() {
        // The label lets the receipt-row fee check leave the current claim from inside its inner
        // row loop and go on to the next claim.
        claims:
        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject claimData = data.getDataEntity();
            DynamicObject recpaytype = claimData.getDynamicObject("recpaytype");
            DynamicObject org = claimData.getDynamicObject("org");
            // 资金组织金融机构类别不是结算中心时，收款类型不能选结算中心收款
            if (CasHelper.isNotEmpty(recpaytype)) {
                // Only the settlement-centre collection business type triggers the organisation
                // and inner-account checks; other receipt types go straight to the claim checks.
                String bizType = recpaytype.getString("biztype");
                if (PayAndRecBizTypeEnum.SETTLCENTER_COLLECT.getValue().equals(bizType)) {
                    // Both filters are ANDed and must match at least one bd_finorginfo record;
                    // only the id is loaded because only whether a record exists matters.
                    QFilter typeFilter = new QFilter("finorgtype.type", "=", "1");
                    QFilter orgFilter = new QFilter("org.id", "=", org.getPkValue());
                    DynamicObject[] bdFinorginfo = BusinessDataServiceHelper.load("bd_finorginfo", "id",
                            new QFilter[] {typeFilter.and(orgFilter)});
                    if (bdFinorginfo.length == 0) {
                        String msg = ResManager.loadKDString("资金组织金融机构类别不是结算中心，收款类型不能选结算中心收款。",
                            "ClaimBillSubmitValidator_0", "fi-cas-opplugin", new Object[0]);
                        this.addMessage(data, msg, ErrorLevel.Error);
                        // continue skips the claim-centre lookup and every amount and field check,
                        // so this is the only message reported for the claim.
                        continue;
                    }
                    // 收款类型为结算中心收款时，关联内部账户信息中账号必填
                    DynamicObject innerAccount = claimData.getDynamicObject("inneraccount");
                    // This check is reached only when the organisation passed the
                    // finance-institution check; a missing inner account also skips all remaining
                    // checks.
                    if (CasHelper.isEmpty(innerAccount)) {
                        String msg = ResManager.loadKDString("收款类型为结算中心收款时，关联内部账户信息中账号必填。",
                            "RecBillInnerAccountValidator_0", "fi-cas-opplugin", new Object[0]);
                        this.addMessage(data, msg, ErrorLevel.Error);
                        continue;
                    }
                }
            }
            // 根据认领类型进行不同校验点处理
            String claimno = claimData.getString("claimno");
            // claimno holds the bill number of the claim-centre bill; the listed fields are the
            // only ones read from it below, and bills[0] is used if several match.
            QFilter billnoQf = new QFilter("billno", "=", claimno);
            DynamicObject[] bills = BusinessDataServiceHelper.load("cas_claimcenterbill",
                "id,claimstatus,recpaytype,paymenttype,recpayer,unclaimamount,isaddfee,fee,singlestream", new QFilter[] {billnoQf});
            // With no matching claim-centre bill only this message is added; no amount or field
            // checks run for the claim.
            if (EmptyUtil.isEmpty(bills) || bills.length < 1) {
                String msg = ResManager.loadKDString("认领单已取消通知认领", "ClaimBillSaveValidator_0",
                    "fi-cas-opplugin", new Object[0]);
                this.addMessage(data, msg, ErrorLevel.Error);
            } else {
                BigDecimal payAmount = claimData.getBigDecimal("payamount");
                // Payment claims take their amounts from payentity rows; any other businesstype is
                // handled as a receipt claim using entryentity rows.
                if ("pay".equals(claimData.getString("businesstype"))) {
                    BigDecimal sumpay = BigDecimal.ZERO;// 应付金额合计
                    BigDecimal sumact = BigDecimal.ZERO;// 实付金额合计
                    BigDecimal claimNotAmount = BigDecimal.ZERO;// 未认领金额
                    
                    DynamicObjectCollection payentityCol = claimData.getDynamicObjectCollection("payentity");
                    for (DynamicObject payentity : payentityCol) {
                        sumpay = sumpay.add(payentity.getBigDecimal("e_payableamt"));
                        if ("pay".equals(claimData.getString("businesstype"))) {
                            // Each zero actual-paid row adds its own message, so two zero rows
                            // give two identical errors; the row still goes into both sums.
                            if (BigDecimal.ZERO.compareTo(payentity.getBigDecimal("e_payactamt")) == 0) {
                                String msg = ResManager.loadKDString("实付金额应该大于零。", "ClaimBillSaveValidator_9",
                                    "fi-cas-opplugin", new Object[0]);
                                this.addMessage(data, msg, ErrorLevel.Error);
                            }
                        }
                        sumact = sumact.add(payentity.getBigDecimal("e_payactamt"));
                    }
                    // 可认领金额 = 付款金额 - 手续费 + 应付金额合计 - 实付金额合计
                    BigDecimal claimAmount = claimData.getBigDecimal("claimamount");//认领金额
                    // Example: payamount 1000, bill fee 10, payable total 500 and actual-paid
                    // total 480 give 1000 - 10 + 500 - 480 = 1010.
                    claimNotAmount = payAmount.subtract(bills[0].getBigDecimal("fee")).add(sumpay).subtract(sumact);//未认领金额
                    Boolean singleStream = bills[0].getBoolean("singlestream"); // 是否合并付款流水号唯一  true 时需要加上手续费
                    // With singlestream set the fee is added back, cancelling the earlier
                    // subtraction, so the same example yields 1020.
                    if (singleStream) {
                        claimNotAmount = claimNotAmount.add(bills[0].getBigDecimal("fee"));
                    }
                    // 付款认领时: 找到单据 认领金额方向  正向时 不能出现反向，反向时也不能出现正向
                    if (payAmount.compareTo(BigDecimal.ZERO) > 0 && claimAmount.compareTo(BigDecimal.ZERO) < 0) {
                        String msg = ResManager.loadKDString("认领金额的方向必须与付款金额的方向一致。", "ClaimBillSaveValidator_7",
                            "fi-cas-opplugin", new Object[0]);
                        this.addMessage(data, msg, ErrorLevel.Error);
                    }
                    if (payAmount.compareTo(BigDecimal.ZERO) < 0 && claimAmount.compareTo(BigDecimal.ZERO) > 0) {
                        String msg = ResManager.loadKDString("认领金额的方向必须与付款金额的方向一致。", "ClaimBillSaveValidator_7",
                            "fi-cas-opplugin", new Object[0]);
                        this.addMessage(data, msg, ErrorLevel.Error);
                    }

                    // Only an upper bound is enforced here: a claim of exactly claimNotAmount
                    // passes, and the bound appears unrounded in the message.
                    if (null != claimAmount && claimAmount.compareTo(claimNotAmount) > 0) {
                        String msg = String.format(
                            ResManager.loadKDString("认领金额不等于0，且必须小于等于可认领金额%s", "ClaimBillSaveValidator_6",
                                "fi-cas-opplugin", new Object[0]),
                            claimNotAmount);
                        this.addMessage(data, msg, ErrorLevel.Error);
                    }
                    // 不允许超额认领时，认领单明细的“实付金额”合计必须小于等于未认领金额
                    boolean isExcess = SystemParameterHelper.getParameterBoolean(
                        claimData.getDynamicObject("org").getLong("id"), "cs120");
                    // cs120 is read per organisation; when it is off, the actual-paid total is
                    // checked against the bill's stored unclaimamount, not the claimNotAmount
                    // derived above.
                    if (!isExcess) {
                        if (sumact.compareTo(bills[0].getBigDecimal("unclaimamount")) > 0) {
                            String msg = ResManager.loadKDString("不允许超额认领，即认领单明细的“实付金额”合计，必须小于等于未认领金额",
                                "ClaimBillSaveValidator_1", "fi-cas-opplugin", new Object[0]);
                            this.addMessage(data, msg, ErrorLevel.Error);
                        }
                    }
                    // 找到对应收款类型，必填
                    checkFields(data, claimData);
                } else {
                    // Whether the notice bill carries supplemented fees decides both the per-row
                    // fee rule and which fee goes into the claimable amount.
                    Boolean isaddfee = bills[0].getBoolean("isaddfee");// 是否补充手续费
                    BigDecimal reamount = claimData.getBigDecimal("reamount");
                    DynamicObjectCollection entryentity = claimData.getDynamicObjectCollection("entryentity");
                        // 累计明细中的实收金额、手续费、现金折扣，必须大于0，且必须小于等于可认领金额
                        BigDecimal sumrec = BigDecimal.ZERO;// 收款金额合计
                        BigDecimal sumfee = BigDecimal.ZERO;// 手续费金额合计
                        BigDecimal sumdis = BigDecimal.ZERO;// 现金折扣合计
                        BigDecimal sumact = BigDecimal.ZERO;// 实收款合计
                        // i is the 1-based row number shown in the fee message; it is advanced
                        // after the fee check so that it names the row just checked.
                        int i = 1;
                        for (DynamicObject dynamicObject : entryentity) {
                            // 当非变更单或申诉重付审核通过生成的认领单，且补充手续费为是，所有认领单行的手续费金额，必须为0
                            if (!StringUtils.equals(ClaimTypeEnum.CHANGE.getValue(),
                                claimData.getString("claimtype"))
                                && !StringUtils.equals(ClaimTypeEnum.APPEAL.getValue(),
                                    claimData.getString("claimtype"))
                                && isaddfee) {
                                if (dynamicObject.getBigDecimal("e_fee").compareTo(BigDecimal.ZERO) != 0) {
                                    String msg = String.format(
                                        ResManager.loadKDString("通知单已补充手续费，第%s行手续费金额必须为0，请删除此认领单重新认领",
                                            "ClaimBillSaveValidator_3", "fi-cas-opplugin", new Object[0]),
                                        i);
                                    this.addMessage(data, msg, ErrorLevel.Error);
                                    // Abandons this claim: the remaining rows, the amount checks,
                                    // checkFields and the write-back check are all skipped, so
                                    // only this row is reported.
                                    continue claims;
                                }
                            }
                            i++;
                            sumrec = sumrec.add(dynamicObject.getBigDecimal("e_receivableamt"));
                            sumfee = sumfee.add(dynamicObject.getBigDecimal("e_fee"));
                            sumdis = sumdis.add(dynamicObject.getBigDecimal("e_discountamt"));
                            sumact = sumact.add(dynamicObject.getBigDecimal("e_actamt"));
                        }
                        // 可认领金额 = 收款金额 + 现金折扣合计 + 补充手续费（或明细手续费合计）
                        reamount = reamount.add(sumdis);
                        // Example: reamount 1000, discount total 20 and row fee total 5 without
                        // supplemented fees give a claimable 1025; with supplemented fees the
                        // bill's fee replaces the row fee total.
                        if (isaddfee) {
                            // 补充手续费按照单据上的
                            reamount = reamount.add(bills[0].getBigDecimal("fee"));
                        } else {
                            reamount = reamount.add(sumfee);
                        }
                        // The receivable total must be positive and must not exceed the claimable
                        // amount; against 1025, a total of 1030 fails and 1025 passes. Rounding
                        // half-up to the currency's amtprecision applies only to the displayed
                        // limit.
                        if (sumrec.compareTo(BigDecimal.ZERO) <= 0 || sumrec.compareTo(reamount) > 0) {
                            String msg = String.format(
                                ResManager.loadKDString("认领金额必须大于0，且必须小于等于可认领金额%s（收款金额+补充手续费金额+现金折扣合计）",
                                    "ClaimBillSaveValidator_16", "fi-cas-opplugin", new Object[0]),
                                reamount.setScale(claimData.getDynamicObject("currency").getInt("amtprecision"),
                                    BigDecimal.ROUND_HALF_UP));
                            this.addMessage(data, msg, ErrorLevel.Error);
                        }
                        // 当认领类型为变更时，实收总金额，必须等于变更前的实收总金额
                        if (StringUtils.equals(ClaimTypeEnum.CHANGE.getValue(), claimData.getString("claimtype"))) {
                            // A change claim is compared with the claim it replaces, loaded by
                            // sourceclaimid with only its row actual amounts; if that claim is not
                            // found, the check is skipped.
                            Long sourceclaimid = claimData.getLong("sourceclaimid");
                            DynamicObject[] sourceclaims = BusinessDataServiceHelper.load("cas_claimbill",
                                "entryentity.e_actamt",
                                new QFilter[] {new QFilter("id", "=", sourceclaimid)});
                            if (EmptyUtil.isNoEmpty(sourceclaims)) {
                                DynamicObject sourceclaim = sourceclaims[0];
                                DynamicObjectCollection entrys = sourceclaim.getDynamicObjectCollection("entryentity");
                                // A source claim with no rows sums to zero.
                                BigDecimal oldsumact = entrys.stream()
                                    .map(dy -> dy.getBigDecimal("e_actamt"))
                                    .reduce(BigDecimal::add)
                                    .orElse(BigDecimal.ZERO);
                                // compareTo ignores scale, so totals of 100 and 100.00 count as
                                // equal.
                                if (sumact.compareTo(oldsumact) != 0) {
                                    String msg = String.format(
                                        ResManager.loadKDString("不能变更实收总金额，原实收总金额为%s", "ClaimBillSaveValidator_4",
                                            "fi-cas-opplugin", new Object[0]),
                                        oldsumact.setScale(
                                            claimData.getDynamicObject("currency").getInt("amtprecision"),
                                            BigDecimal.ROUND_HALF_UP));
                                    this.addMessage(data, msg, ErrorLevel.Error);
                                }
                            }
                        }
                    // 校验未认领金额
                    String valuedateInfo = RecClaimHelper.validateAmount(claimData);
                     // validateAmount hands back a message text, which is added unchanged whenever
                     // it is non-empty.
                     if(EmptyUtil.isNoEmpty(valuedateInfo)) {
                     	this.addMessage(data, valuedateInfo, ErrorLevel.Error);
                     }
                    if (recpaytype != null) {
                        // 当收款类型为允许分次收款的类型且结算组织未选择时，提示：结算组织必填
                        int y = 1;
                        // Receipt types allowing partial receipt need a settlement organisation on
                        // every row; each row without one gets its own message, numbered from 1 by
                        // y.
                        if (null != recpaytype && recpaytype.getBoolean("ispartreceivable")) {
                            for (DynamicObject dynamicObject : entryentity) {
                                DynamicObject settleOrg = dynamicObject.getDynamicObject("e_settleorg");
                                if (null == settleOrg) {
                                    String msg =
                                        String.format(ResManager.loadKDString("第%s行结算组织为空，请选择结算组织", "ClaimBillSaveValidator_5",
                                            "fi-cas-opplugin", new Object[0]), y);
                                    this.addMessage(data, msg, ErrorLevel.Error);
                                }
                                // A reference with a null or zero primary key counts as unset, the
                                // same as a missing one; the key is cast to Long, so it must be
                                // numeric.
                                if (null != settleOrg && (settleOrg.getPkValue() == null
                                    || ((Long)settleOrg.getPkValue()).equals(0L))) {
                                    String msg =
                                        String.format(ResManager.loadKDString("第%s行结算组织为空，请选择结算组织", "ClaimBillSaveValidator_5",
                                            "fi-cas-opplugin", new Object[0]), y);
                                    this.addMessage(data, msg, ErrorLevel.Error);
                                }
                                y++;
                            }
                        }
                    }
                    // Runs after the amount checks, so field errors are reported together with any
                    // amount errors.
                    checkFields(data, claimData);
                    // 校验回写的超额金额
                    RecBillOverAmountHelper.getWriteBackVad(claimData, WriteBackOperateEnum.SUBMITVALIDATE, true);
                }
            }

        }
    }

    /**
     * Reports each required field that is empty for the claim's direction; the counterparty itself
     * is required only when its type is not "other". When called from the payment branch of
     * validate, businesstype is already "pay", so the payment side is taken.
     */
    private void checkFields(ExtendedDataEntity data, DynamicObject claimData) {
        // 付款认领校验付款类型、收款人类型和收款人；收款认领校验收款类型和付款人
        String businessType = claimData.getString("businesstype");
        if ("pay".equals(businessType)) {
            DynamicObject payType = claimData.getDynamicObject("paytype");
            message(data, payType, ResManager.loadKDString("付款类型不能为空", "ClaimBillSaveValidator_10",
                "fi-cas-opplugin", new Object[0]));
            String receiveType = claimData.getString("payeetype");
            message(data, receiveType, ResManager.loadKDString("收款人类型不能为空", "ClaimBillSaveValidator_11",
                "fi-cas-opplugin", new Object[0]));
            if (!"other".equals(receiveType)) {
                String recPayee = claimData.getString("recpayee");
                message(data, recPayee, ResManager.loadKDString("收款人不能为空", "ClaimBillSaveValidator_12",
                    "fi-cas-opplugin", new Object[0]));
            }
        } else {
            DynamicObject receiveType = claimData.getDynamicObject("recpaytype");
            message(data, receiveType, ResManager.loadKDString("收款类型不能为空", "ClaimBillSaveValidator_14",
                "fi-cas-opplugin", new Object[0]));
            String paymentType = claimData.getString("paymenttype");
            if (!"other".equals(paymentType)) {
                String recPayee = claimData.getString("recpayer");
                message(data, recPayee, ResManager.loadKDString("付款人不能为空", "ClaimBillSaveValidator_15",
                    "fi-cas-opplugin", new Object[0]));
            }
        }
    }

    /**
     * Adds the text as an error whenever EmptyUtil judges the value empty; the same helper serves
     * both reference objects and strings.
     */
    private void message(ExtendedDataEntity data, Object value, String message) {
        if (EmptyUtil.isEmpty(value)) {
            this.addMessage(data, message, ErrorLevel.Error);
        }
    }
}
