/*
 * Runs the submit operation for a currency exchange bill, which has buying and selling accounts,
 * currencies, local amounts and a commission. onPreparePropertys loads the field keys from
 * getSelector so the checks can read them. onAddValidators registers three validators in order:
 * the org-initialisation check, the submit write-back check and an inline rule check. The inline
 * validator throws a KDBizException at the first bill that breaks a rule, which stops the checking
 * of later bills. Inside the transaction, a BillPropertyValueHandle is constructed for each bill.
 */
package kd.fi.cas.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.fi.cas.business.opservice.impl.BillPropertyValueHandle;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.PayBillCrossHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.helper.SystemStatusCtrolHelper;
import kd.fi.cas.validator.ExchangeBillWriteBackValidator;
import kd.fi.cas.validator.OrgFinishinitValidator;

public class ExchangeBillSubmitOp extends AbstractOperationServicePlugIn {

    /**
     * Lists the field keys the submit needs loaded, including those the inline validator reads
     * (billno, bizdate, the local amounts, currencies and accounts). The list holds 34 keys, so it
     * grows past its initial capacity of 30.
     */
    private List<String> getSelector() {
        List<String> list = new ArrayList<>(30);
        list.add("billno");
        list.add("billstatus");
        list.add("bizdate");
        list.add("sellinglocalamount");
        list.add("buyinglocalamount");
        list.add("exchangegainorloss");
        list.add("commissionlocalamount");
        list.add("paycommissionaccount");
        list.add("sellingaccount");
        list.add("buyingaccount");
        list.add("org");
        list.add("buyingcurrency");
        list.add("sellingcurrency");
        list.add("commissioncurrency");
        list.add("basecurrency");
        list.add("buyingexchangerate");
        list.add("sellingexchangerate");
        list.add("commissionexchangerate");
        list.add("quotation");
        list.add("salequotation");
        list.add("otherquotation");
        list.add("exratetable");
        list.add("exratedate");
		list.add("buymatchamount");
		list.add("buyunmatchamount");
		list.add("buymatchflagmsg");
		list.add("sellmatchamount");
		list.add("sellunmatchamount");
		list.add("sellmatchflagmsg");
		list.add("feematchamount");
        list.add("feeunmatchamount");
		list.add("feematchflagmsg");
		list.add("commissionamount");
        list.add("sourcebilltype");
        return list;
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Appends to the keys already requested by the base class rather than replacing them.
        e.getFieldKeys().addAll(this.getSelector());
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new OrgFinishinitValidator());
        e.getValidators().add(new ExchangeBillWriteBackValidator(WriteBackOperateEnum.SUBMITVALIDATE));
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                // Each rule throws instead of adding a per-entity error, so the first failing bill
                // ends validation and the bills after it are never checked.
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject exchangeBill = dataEntity.getDataEntity();
                    exchangeBill.getString("billstatus");
                    DynamicObject buyingcurrency = exchangeBill.getDynamicObject("buyingcurrency");
                    DynamicObject sellingcurrency = exchangeBill.getDynamicObject("sellingcurrency");
                    // The same-currency rule applies only when both currencies are set, and a
                    // missing currency is not reported by this validator.
                    boolean bothCurrenciesSet = CasHelper.isNotEmpty(buyingcurrency) && CasHelper.isNotEmpty(sellingcurrency);

                    // Currencies are compared by primary key with equals, so two references to one
                    // currency record count as the same.
                    if (bothCurrenciesSet && buyingcurrency.getPkValue().equals(sellingcurrency.getPkValue())) {
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("%s：买入和卖出币别不可以为同一币别",
                                        "ExchangeBillSubmitOp_4", "fi-cas-opplugin",
                                        new Object[0]), exchangeBill.getString("billno")));
                    }

                    /* 按组织当前期间控制 */
                    Date bizDate = exchangeBill.getDate("bizdate");
                    // With no current period for the org, the period check below is skipped.
                    DynamicObject currentPeriod = SystemStatusCtrolHelper.getCurrentPeriod(
                            exchangeBill.getDynamicObject("org").getLong("id"));
                    boolean cs103 = SystemParameterHelper.getParameterBoolean(exchangeBill.getDynamicObject("org").getLong("id"), "cs103");
                    // The org parameter cs103, when true, turns this rule off. Otherwise a bizdate
                    // even one day before the current period's beginDate is rejected.
                    if (currentPeriod != null && bizDate.before(currentPeriod.getDate("beginDate")) && !cs103) {
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("%s：不允许录入当前期间之前的外币兑换单！",
                                        "ExchangeBillSubmitOp_1", "fi-cas-opplugin",
                                        new Object[0]), exchangeBill.getString("billno")));
                    }

                    BigDecimal actualSellingLocalAmt = exchangeBill.getBigDecimal("sellinglocalamount");
                    BigDecimal buyingLocalAmount = exchangeBill.getBigDecimal("buyinglocalamount");
                    BigDecimal exchangeGainorLoss = exchangeBill.getBigDecimal("exchangegainorloss");
                    BigDecimal commissionLocalAmount = exchangeBill.getBigDecimal("commissionlocalamount");
                    // Worked example: buying local amount 1000 with exchange gain or loss -20
                    // gives 980, so the selling local amount must equal 980. compareTo ignores
                    // scale, so 980.00 also passes.
                    BigDecimal theoreticalSellingLocalAmt = buyingLocalAmount.add(exchangeGainorLoss);
                    if (actualSellingLocalAmt.compareTo(theoreticalSellingLocalAmt) != 0) {
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("%s：请检查输入的金额。现有的输入金额不满足【卖出本币金额=买入本币金额+汇兑损益】",
                                        "ExchangeBillSubmitOp_2", "fi-cas-opplugin",
                                        new Object[0]), exchangeBill.getString("billno")));
                    }

                    // A commission of zero or less needs no paying account, and only a positive
                    // commission requires paycommissionaccount.
                    if (commissionLocalAmount.compareTo(BigDecimal.ZERO) > 0) {
                        DynamicObject paycommissionAccount = exchangeBill.getDynamicObject("paycommissionaccount");
                        if (paycommissionAccount == null) {
                            throw new KDBizException(String.format(
                                    ResManager.loadKDString("%s：请选择手续费付款账户！",
                                            "ExchangeBillSubmitOp_3", "fi-cas-opplugin",
                                            new Object[0]), exchangeBill.getString("billno")));
                        }
                    }

                    //买入和卖出账户须同为内部账户或同为银行账户
                    DynamicObject buyAccount = exchangeBill.getDynamicObject("buyingaccount");
                    DynamicObject sellingAccount = exchangeBill.getDynamicObject("sellingaccount");

                    boolean isSellInnerAcc = PayBillCrossHelper.isIfmBankAcc(sellingAccount);
                    boolean isPayInnerAcc = PayBillCrossHelper.isIfmBankAcc(buyAccount);

                    // The condition is true exactly when the two flags differ, which is the same
                    // as isSellInnerAcc != isPayInnerAcc. For example, an internal selling account
                    // with a bank buying account is rejected.
                    if (!( isSellInnerAcc && isPayInnerAcc ) && !( !isSellInnerAcc && !isPayInnerAcc ) ){
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("%s：外币兑换不支持银行账户和内部账户之间的兑换！",
                                        "ExchangeBillSubmitOp_5", "fi-cas-opplugin",
                                        new Object[0]), exchangeBill.getString("billno")));
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Each handle is created and then dropped without being stored, so only the work done in
        // its constructor has any effect.
        for (DynamicObject info : e.getDataEntities()) {
            new BillPropertyValueHandle(info);
        }
    }
}
