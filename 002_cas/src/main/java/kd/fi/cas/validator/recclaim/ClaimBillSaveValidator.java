/*
 * Checks claim bills before they are saved and attaches errors to each bill. For each bill it
 * loads the notification bill whose billno equals the claim's claimno, and later checks read only
 * the first match. A "pay" business type checks the payment lines against a claimable amount built
 * from the pay amount, the fee and the payable-versus-actual gap, plus sign agreement and the
 * cs120 excess rule. Any other business type checks the receipt lines: fee rules, claimable
 * amount, an unchanged actual total for change claims, helper amount checks and settlement orgs.
 * Errors accumulate, so one bill can collect several messages.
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
import kd.fi.cas.enums.ClaimTypeEnum;
import kd.fi.cas.helper.RecClaimHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.util.EmptyUtil;

public class ClaimBillSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Each bill is checked on its own, and every message is tied to that bill's
        // ExtendedDataEntity.
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject claimData = data.getDataEntity();
            String claimno = claimData.getString("claimno");
            QFilter billnoQf = new QFilter("billno", "=", claimno);

            // Only the fields listed here are loaded. Later code reads fee, singlestream, isaddfee
            // and unclaimamount from bills[0].
            DynamicObject[] bills = BusinessDataServiceHelper.load("cas_claimcenterbill", "id,claimstatus,recpaytype,paymenttype,recpayer,unclaimamount,isaddfee,fee,singlestream", new QFilter[]{billnoQf});
            // With no notification bill, every later check would index bills[0], so the bill gets
            // one error and the loop moves on to the next bill.
            if (EmptyUtil.isEmpty(bills) || bills.length < 1) {
                String msg = ResManager.loadKDString("认领单已取消通知认领", "ClaimBillSaveValidator_0", "fi-cas-opplugin");
                this.addMessage(data, msg, ErrorLevel.Error);
                continue;
            }
            // 获取付款金额
            BigDecimal payAmount = claimData.getBigDecimal("payamount");

            // Any business type other than "pay", including null, goes to the receipt branch
            // below.
            if ("pay".equals(claimData.getString("businesstype"))) {
                BigDecimal sumpay = BigDecimal.ZERO;
                BigDecimal sumact = BigDecimal.ZERO;
                BigDecimal claimNotAmount = BigDecimal.ZERO;
                DynamicObjectCollection payentityCol = claimData.getDynamicObjectCollection("payentity");
                for (DynamicObject payentity : payentityCol) {
                    sumpay = sumpay.add(payentity.getBigDecimal("e_payableamt"));

                    // Adds one error for each line whose actual amount is exactly zero. A negative
                    // amount passes this test.
                    if ("pay".equals(claimData.getString("businesstype")) && BigDecimal.ZERO.compareTo(payentity.getBigDecimal("e_payactamt")) == 0) {
                        String msg = ResManager.loadKDString("实付金额应该大于零。", "ClaimBillSaveValidator_9", "fi-cas-opplugin");
                        this.addMessage(data, msg, ErrorLevel.Error);
                    }
                    sumact = sumact.add(payentity.getBigDecimal("e_payactamt"));
                }

                BigDecimal claimAmount = claimData.getBigDecimal("claimamount");
                //付款金额-手续费+应付和实付差额
                claimNotAmount = (payAmount.subtract(bills[0].getBigDecimal("fee"))).add(sumpay).subtract(sumact);
                Boolean singleStream = bills[0].getBoolean("singlestream");
                // For a single-stream notification the fee is added back, so the example becomes
                // 1020.
                if (singleStream) {
                    claimNotAmount = claimNotAmount.add(bills[0].getBigDecimal("fee"));
                }

                // The two sign checks only catch opposite signs. A zero on either side passes
                // both.
                if (payAmount.compareTo(BigDecimal.ZERO) > 0 && claimAmount.compareTo(BigDecimal.ZERO) < 0) {
                    String msg = ResManager.loadKDString("认领金额的方向必须与付款金额的方向一致。", "ClaimBillSaveValidator_7", "fi-cas-opplugin");
                    this.addMessage(data, msg, ErrorLevel.Error);
                }
                if (payAmount.compareTo(BigDecimal.ZERO) < 0 && claimAmount.compareTo(BigDecimal.ZERO) > 0) {
                    String msg = ResManager.loadKDString("认领金额的方向必须与付款金额的方向一致。", "ClaimBillSaveValidator_7", "fi-cas-opplugin");
                    this.addMessage(data, msg, ErrorLevel.Error);
                }

                // The limit in the message is rounded half-up to the currency's amtprecision. The
                // comparison itself uses the unrounded value.
                if (null != claimAmount && claimAmount.compareTo(claimNotAmount) > 0) {
                    String msg = String.format(ResManager.loadKDString("认领金额不等于0，且必须小于等于可认领金额%s", "ClaimBillSaveValidator_6", "fi-cas-opplugin"),
                            claimNotAmount.setScale(claimData.getDynamicObject("currency").getInt("amtprecision"), BigDecimal.ROUND_HALF_UP));
                    this.addMessage(data, msg, ErrorLevel.Error);
                }
                // 参数cs120：是否允许超额认领
                boolean isExcess = SystemParameterHelper.getParameterBoolean(claimData.getDynamicObject("org").getLong("id"), "cs120");
                if (!isExcess && sumact.compareTo(bills[0].getBigDecimal("unclaimamount")) > 0) {
                    String msg = ResManager.loadKDString("不允许超额认领，即认领单明细的“实付金额”合计，必须小于等于未认领金额", "ClaimBillSaveValidator_1", "fi-cas-opplugin");
                    this.addMessage(data, msg, ErrorLevel.Error);
                }
            } else {
                // Marks a notification that already had its fee supplemented. It decides the
                // zero-fee row check and whether the fee joins the claimable amount.
                Boolean isaddfee = bills[0].getBoolean("isaddfee");
                BigDecimal reamount = claimData.getBigDecimal("reamount");
                DynamicObjectCollection entryentity = claimData.getDynamicObjectCollection("entryentity");
                BigDecimal sumrec = BigDecimal.ZERO;
                BigDecimal sumfee = BigDecimal.ZERO;
                BigDecimal sumdis = BigDecimal.ZERO;
                BigDecimal sumact = BigDecimal.ZERO;
                // A 1-based row counter used only in messages. It advances for every row, whether
                // or not that row fails.
                int i = 1;
                for (DynamicObject dynamicObject : entryentity) {
                    // Change and appeal claims are exempt. For other types, a supplemented
                    // notification needs every row fee to be zero.
                    if (!StringUtils.equals(ClaimTypeEnum.CHANGE.getValue(), claimData.getString("claimtype"))
                            && !StringUtils.equals(ClaimTypeEnum.APPEAL.getValue(), claimData.getString("claimtype"))
                            && isaddfee && (dynamicObject.getBigDecimal("e_fee").compareTo(BigDecimal.ZERO) != 0)) {
                        String msg = String.format(ResManager.loadKDString("通知单已补充手续费，第%s行手续费金额必须为0，请删除此认领单重新认领", "ClaimBillSaveValidator_3", "fi-cas-opplugin"), i);
                        this.addMessage(data, msg, ErrorLevel.Error);
                    }
                    i++;

                    sumrec = sumrec.add(dynamicObject.getBigDecimal("e_receivableamt"));
                    sumfee = sumfee.add(dynamicObject.getBigDecimal("e_fee"));
                    sumdis = sumdis.add(dynamicObject.getBigDecimal("e_discountamt"));
                    sumact = sumact.add(dynamicObject.getBigDecimal("e_actamt"));
                }
                //判断该单据为补充手续费单据
                if (isaddfee) {
                    // Example: reamount 1000, fee 20, row fees 0, receivable 300, actual 290 gives
                    // 1000 + 20 - 0 + 300 - 290 = 1030. Without the supplemented fee it would be
                    // 1010.
                    reamount = reamount.add(bills[0].getBigDecimal("fee")).subtract(sumfee).add(sumrec).subtract(sumact);
                } else {
                    reamount = reamount.add(sumrec).subtract(sumact);
                }

                // The receivable total must be positive and no more than the derived claimable
                // amount.
                if (sumrec.compareTo(BigDecimal.ZERO) <= 0 || sumrec.compareTo(reamount) > 0) {
                    String msg = String.format(ResManager.loadKDString("认领金额必须大于0，且必须小于等于可认领金额%s（收款金额+补充手续费金额+现金折扣合计）", "ClaimBillSaveValidator_16", "fi-cas-opplugin"),
                            reamount.setScale(claimData.getDynamicObject("currency").getInt("amtprecision"), BigDecimal.ROUND_HALF_UP));
                    this.addMessage(data, msg, ErrorLevel.Error);
                }

                // A change claim must keep the same actual total as its source claim. A source
                // claim with no rows counts as zero, and a source claim that is not found skips
                // the check.
                if (StringUtils.equals(ClaimTypeEnum.CHANGE.getValue(), claimData.getString("claimtype"))) {
                    Long sourceclaimid = claimData.getLong("sourceclaimid");
                    DynamicObject[] sourceclaims = BusinessDataServiceHelper.load("cas_claimbill", "entryentity.e_actamt",
                            new QFilter[]{new QFilter("id", "=", sourceclaimid)});
                    if (EmptyUtil.isNoEmpty(sourceclaims)) {
                        DynamicObject sourceclaim = sourceclaims[0];
                        DynamicObjectCollection entrys = sourceclaim.getDynamicObjectCollection("entryentity");
                        BigDecimal oldsumact = entrys.stream().map(dy -> dy.getBigDecimal("e_actamt"))
                                .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                        if (sumact.compareTo(oldsumact) != 0) {
                            String msg = String.format(ResManager.loadKDString("不能变更实收总金额，原实收总金额为%s", "ClaimBillSaveValidator_4", "fi-cas-opplugin"), oldsumact.
                                    setScale(claimData.getDynamicObject("currency").getInt("amtprecision"), BigDecimal.ROUND_HALF_UP));
                            this.addMessage(data, msg, ErrorLevel.Error);
                        }
                    }
                }
                // The helper returns a message, and an empty result means the amounts passed.
                String valuedateInfo = RecClaimHelper.validateAmount(claimData);
                if (EmptyUtil.isNoEmpty(valuedateInfo)) {
                    this.addMessage(data, valuedateInfo, ErrorLevel.Error);
                }
                DynamicObject recpaytype = claimData.getDynamicObject("recpaytype");
                int y = 1;
                // Settlement orgs are required only when the receipt type is marked
                // ispartreceivable. A missing org and a null or 0L primary key, cast to Long, give
                // the same row message.
                if (null != recpaytype && recpaytype.getBoolean("ispartreceivable")) {
                    for (DynamicObject dynamicObject : entryentity) {
                        DynamicObject settleOrg = dynamicObject.getDynamicObject("e_settleorg");
                        if (null == settleOrg) {
                            String msg = String.format(ResManager.loadKDString("第%s行结算组织为空，请选择结算组织", "ClaimBillSaveValidator_5", "fi-cas-opplugin"), y);
                            this.addMessage(data, msg, ErrorLevel.Error);
                        }
                        if (null != settleOrg && (settleOrg.getPkValue() == null || ((Long) settleOrg.getPkValue()).equals(0L))) {
                            String msg = String.format(ResManager.loadKDString("第%s行结算组织为空，请选择结算组织", "ClaimBillSaveValidator_5", "fi-cas-opplugin"), y);
                            this.addMessage(data, msg, ErrorLevel.Error);
                        }
                        // y tracks the row number in the same way as i does above.
                        y++;
                    }
                }
            }

        }
    }
}
