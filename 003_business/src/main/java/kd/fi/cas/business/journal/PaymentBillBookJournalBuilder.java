/*
 * Builds the cash journal records (JournalInfo) that a payment bill posts: an outgoing journal on
 * the payer's account and, when the payee is the bill's own organization with a suitable account,
 * an incoming journal on the payee's account. getJournalInfoList handles one bill, and
 * getJournalInfoLists handles a batch keyed by bill id, loading the cs1047 parameter per org and
 * the isvirtual flag per payee bank account once for the whole batch. Both paths build journals
 * through bookPayerJournal or bookOppJournal, which start from createBaseJournal and setBillValue
 * for amounts, currency, rate, dates and source fields. The option field, set through setOption
 * before building, feeds getPayDate when a bill has no pay date.
 */
package kd.fi.cas.business.journal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.helper.LinkagePaymentHelper;
import kd.fi.cas.business.helper.VisibleVirtualAcctHelper;
import kd.fi.cas.consts.BillTypeConstants;
import kd.fi.cas.enums.AsstActTypeEnum;
import kd.fi.cas.enums.FeePayerEnum;
import kd.fi.cas.enums.PaymentChannelEnum;
import kd.fi.cas.helper.AccountBankHelper;
import kd.fi.cas.helper.AccountCashHelper;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.QuotationHelper;
import kd.fi.cas.helper.SystemParameterHelper;
import kd.fi.cas.payment.PaymentPayHelper;
import kd.fi.cas.util.EmptyUtil;

public class PaymentBillBookJournalBuilder extends AbstractBookJournalBuilder {
    private static Log logger = LogFactory.getLog(PaymentBillBookJournalBuilder.class);
    /**
     * Operation options supplied through setOption; while this is null, getPayDate returns null,
     * so a bill with no paydate gets a null pd.
     */
    private OperateOption option ;
    /**
     * Always returns the payer journal first, then at most one payee journal. For the cash pay
     * bill type, the payee journal is added whenever a payee bank or cash account is set. For
     * other types it needs cs1047 on for the org, a payee matching the org, a payee bank account,
     * a source bill type other than the two fca transfer bills, and an account that is not flagged
     * virtual and whose bank category is empty or fails checkVirtualAcct.
     */
    @Override
    public List<JournalInfo> getJournalInfoList(DynamicObject info) {
        List<JournalInfo> journalInfoList = new ArrayList<>();
        JournalInfo payerJournal = bookPayerJournal(info);
        journalInfoList.add(payerJournal);
        DynamicObject billType = info.getDynamicObject("billtype");
        if(billType!= null && BillTypeConstants.PAYBILL_CASH.equals(billType.getLong("id"))){
            if (CasHelper.isNotEmpty(info.get("payeeacctbank")) || CasHelper.isNotEmpty(info.get("payeeacctcash"))) {
                JournalInfo oppJournal = bookOppJournal(info);
                journalInfoList.add(oppJournal);
            }
        }else {

            // 组织与收款单位一致且收款账户非虚拟户时，同时登记收款方日记账
            boolean cs1047 = SystemParameterHelper.getParameterBoolean(info.getDynamicObject("org").getLong("id"), "cs1047");
            logger.info("cs1047 is:" + cs1047);

            // The payee matches the org either by id (payee equals the org primary key) or by name
            // (payeename equals the org name in the current locale); either one is enough.
            if (cs1047 && (info.getDynamicObject("org").getPkValue().equals(info.getLong("payee"))
                    || info.getDynamicObject("org").getLocaleString("name").getLocaleValue().equals(info.getString("payeename")))
                    && CasHelper.isNotEmpty(info.get("payeeacctbank")) &&
                    !"fca_transdownbill".equalsIgnoreCase(info.getString("sourcebilltype")) &&
                    !"fca_transupbill".equalsIgnoreCase(info.getString("sourcebilltype"))) {
                // The bill holds only the account id here, so the account is loaded by id; if
                // nothing is found, no payee journal is added.
                DynamicObject accountBank = AccountBankHelper.getAccountBankById(info.getLong("payeeacctbank"));
                if(accountBank != null){
                    logger.info("account id:"+accountBank.getPkValue());
                    DynamicObject bank = accountBank.getDynamicObject("bank");
                    boolean isVirtual = accountBank.getBoolean("isvirtual");
                    if (!isVirtual) {
                        // The bank category comes from the bank's bd_finorginfo record; an empty
                        // category still allows the payee journal.
                        DynamicObject bankLoad = BusinessDataServiceHelper.loadSingle(bank.getPkValue(), "bd_finorginfo", "bank_cate");
                        DynamicObject bankCate = bankLoad.getDynamicObject("bank_cate");
                        if (CasHelper.isEmpty(bankCate) || !VisibleVirtualAcctHelper.checkVirtualAcct(bankCate.getLong("id"))) {
                            JournalInfo oppJournal = bookOppJournal(info);
                            journalInfoList.add(oppJournal);
                        }
                    }
                }
            }
        }

        return journalInfoList;
    }
    /**
     * 内部户日记账（收入方向）
     */
    private void getBankJournalInner(List<JournalInfo> list,DynamicObject info){
        // Adds an incoming journal on the bill's inner account, with the org as counterparty and
        // the payer account and bank as opposite details; it adds nothing when no inner account is
        // set.
        DynamicObject innerAccount = info.getDynamicObject("inneraccount");
        if (innerAccount == null){
            return ;
        }
        // isPay true means cross-currency entry rows are converted as for the payer side in
        // createBaseJournal.
        JournalInfo journal = createBaseJournal(info, true);
        journal.setOrg(info.getDynamicObject("org"));
        journal.setAccountBank(innerAccount);
        // setBillValue put the bill total into the credit amount, so it is reset to zero and
        // actpayamt is booked as the debit; direction 1 is used for this receiving side here and
        // in bookOppJournal, 2 for the paying side.
        journal.setCreditAmount(BigDecimal.ZERO);
        journal.setDebitAmount(info.getBigDecimal("actpayamt"));
        journal.setDirection(1);
        journal.setOppUnit(CasHelper.getLocalValue(info.getDynamicObject("org"), "name"));
        DynamicObject payerAcctBank = info.getDynamicObject("payeracctbank");
        // A payer bank account number takes priority; the cash account number is used only when no
        // bank account is set.
        if (payerAcctBank != null) {
            journal.setOppAcctNumber(payerAcctBank.getString("bankaccountnumber"));
        } else {
            DynamicObject payerAcctCash = info.getDynamicObject("payeracctcash");
            if (payerAcctCash != null) {
                journal.setOppAcctNumber(payerAcctCash.getString("number"));
            }
        }
        DynamicObject payerBank = info.getDynamicObject("payerbank");
        if (payerBank != null) {
            journal.setOppBank(CasHelper.getLocalValue(payerBank, "name"));
        }
        journal.setBatchNo(info.getString("bankcheckflag_tag"));
        list.add(journal);

    }


    /**
     * Adds a fee journal charged to feeactbank when the fee is not deducted, the fee is nonzero, a
     * fee account and fee currency are present, and the payer bears all of the fee or shares it.
     */
    private void getBankJournalFee(List<JournalInfo> list, DynamicObject info) {

        String feePayer = info.getString("feepayer");
        // Deducted fees get no separate journal here; see isDeductFee for when a fee counts as
        // deducted.
        if(isDeductFee(info)){
            return;
        }else {
            if (info != null && info.getBigDecimal("fee").compareTo(BigDecimal.ZERO) != 0 && info.getDynamicObject("feeactbank") != null && info.getDynamicObject("feecurrency") != null) {
                if (FeePayerEnum.PAY.getValue().equals(feePayer) || FeePayerEnum.BOTH.getValue().equals(feePayer)) {
                    JournalInfo journal = new JournalInfo();
                    journal.setAccountBank(info.getDynamicObject("feeactbank"));
                    journal.setOrg(info.getDynamicObject("org"));
                    journal.setAccountCash(info.getDynamicObject("payeracctcash"));
                    journal.setOppUnit(info.getString("payeename"));
                    journal.setOppAcctNumber(info.getString("payeebanknum"));
                    DynamicObject payeeBank = info.getDynamicObject("payeebank");
                    if (payeeBank != null) {
                        journal.setOppBank(CasHelper.getLocalValue(payeeBank, "name"));
                    } else {
                        journal.setOppBank(info.getString("payeebankname"));
                    }
                    journal.setDirection(2);
                    journal.setBatchNo(info.getString("bankcheckflag_tag"));
                    // setBillValue fills the shared bill fields first; the rate, currency, amounts
                    // and entries set below then replace its values with fee-specific ones.
                    setBillValue(journal, info);
                    if (info.getBoolean("isdiffcur")) {
                        journal.setExchangeRate(info.getBigDecimal("dpexchangerate"));
                    }
                    // 使用原币币别和汇率
                    journal.setExchangeRate(info.getBigDecimal("dpexchangerate"));
                    journal.setCurrency(info.getDynamicObject("feecurrency"));
                    // Local amount is the fee times the rate, e.g. fee 10 at dpexchangerate 7.1
                    // gives 71.0, used for both the journal and its entry.
                    journal.setLocalAmount(info.getBigDecimal("fee").multiply(journal.getExchangeRate()));
                    journal.setCreditAmount(info.getBigDecimal("fee"));
                    journal.setDebitAmount(BigDecimal.ZERO);
                    // A single entry carrying the fee replaces any entry rows, so the fee journal
                    // does not repeat the bill's entry lines.
                    List<JournalEntryInfo> journalEntryInfos = new ArrayList<>();
                    JournalEntryInfo journalEntry = new JournalEntryInfo();
                    journalEntry.setAmount(info.getBigDecimal("fee"));
                    journalEntry.setLocalAmount(info.getBigDecimal("fee").multiply(journal.getExchangeRate()));
                    journalEntryInfos.add(journalEntry);
                    journal.setEntry(journalEntryInfos);
                    list.add(journal);
                }

            }
        }

    }

    /**
     * Builds the payee-side incoming journal on the org's own receiving account; it goes through
     * createBaseJournal with isPay false, so entry rows keep e_actamt and e_localamt unconverted.
     */
    private JournalInfo bookOppJournal(DynamicObject info) {
        JournalInfo journalInfo = createBaseJournal(info, false);
        journalInfo.setOrg(info.getDynamicObject("org"));
        long payeeAcctBank = info.getLong("payeeacctbank");
        long payeeAcctCash = info.getLong("payeeacctcash");
        // When both ids are set, the bank account wins and the cash account is ignored.
        if (CasHelper.isNotEmpty(payeeAcctBank)) {
            DynamicObject accountBankById = AccountBankHelper.getAccountBankById(payeeAcctBank);
            if(accountBankById != null){
                logger.info("account id:"+accountBankById.getPkValue());
            }
            journalInfo.setAccountBank(accountBankById);
        } else if (CasHelper.isNotEmpty(payeeAcctCash)) {
            DynamicObject accountCashById = AccountCashHelper.getAccountCashById(payeeAcctCash);
            if(accountCashById != null){
                logger.info("account id:"+accountCashById.getPkValue());
            }
            journalInfo.setAccountCash(accountCashById);
        }
        // The bill amount that setBillValue placed in the credit is moved to the debit as
        // actpayamt, since money enters this account.
        journalInfo.setCreditAmount(BigDecimal.ZERO);
        journalInfo.setDebitAmount(info.getBigDecimal("actpayamt"));
        journalInfo.setDirection(1);
        journalInfo.setOppUnit(CasHelper.getLocalValue(info.getDynamicObject("org"), "name"));
        DynamicObject payerAcctBank = info.getDynamicObject("payeracctbank");
        // As in the inner-account journal, the counterparty account number comes from the payer
        // bank account, else the payer cash account.
        if (payerAcctBank != null) {
            journalInfo.setOppAcctNumber(payerAcctBank.getString("bankaccountnumber"));
        } else {
            DynamicObject payerAcctCash = info.getDynamicObject("payeracctcash");
            if (payerAcctCash != null) {
                journalInfo.setOppAcctNumber(payerAcctCash.getString("number"));
            }
        }
        if (info.getDynamicObject("payerbank") != null) {
            journalInfo.setOppBank(info.getDynamicObject("payerbank").getLocaleString("name").getLocaleValue());
        }
        journalInfo.setBatchNo(info.getString("bankcheckflag_tag"));
        return journalInfo;
    }

    /**
     * Builds the paying-side journal; its credit and local amounts come from setBillValue through
     * createBaseJournal, with the payee as counterparty.
     */
    private JournalInfo bookPayerJournal(DynamicObject info) {
        JournalInfo journalInfo = createBaseJournal(info, true);
        journalInfo.setOrg(info.getDynamicObject("org"));
        // Both bank and cash accounts are copied from the bill, and either may be null.
        journalInfo.setAccountBank(info.getDynamicObject("payeracctbank"));
        journalInfo.setAccountCash(info.getDynamicObject("payeracctcash"));
        journalInfo.setOppUnit(info.getString("payeename"));
        journalInfo.setOppAcctNumber(info.getString("payeebanknum"));
        // The payee bank name comes from the referenced bank in the current locale, else from the
        // free-text payeebankname.
        DynamicObject payeeBank = info.getDynamicObject("payeebank");
        if (payeeBank != null) {
            journalInfo.setOppBank(payeeBank.getLocaleString("name").getLocaleValue());
        } else {
            journalInfo.setOppBank(info.getString("payeebankname"));
        }
        journalInfo.setDirection(2);
        journalInfo.setBatchNo(info.getString("bankcheckflag_tag"));
        // These three org parameters are read per bill; the inner account is used only when
        // is_book_inner is on and the org books journals from bills or in mixed mode with
        // vouchers.
        boolean isBillBookJournal = SystemParameterHelper.isBillBookJournal(info.getDynamicObject("org").getLong("id"));
        boolean isVoucherMixBookJournal = SystemParameterHelper.isVoucherMixBookJournal(info.getDynamicObject("org").getLong("id"));
        boolean isBookInner = SystemParameterHelper.getParameterBoolean(info.getDynamicObject("org").getLong("id"), "is_book_inner");
        DynamicObject paymentIdentify = info.getDynamicObject("paymentidentify");
        if(isBookInner && (isBillBookJournal||isVoucherMixBookJournal)) {
            boolean isLinkagePayment = LinkagePaymentHelper.isLinkagePayment(info);
            // For a linkage payment whose payment identify type is "0" and that has an inner
            // account, the payer bank account is replaced by the inner account loaded by its id.
            if (isLinkagePayment && paymentIdentify != null) {
                String type = paymentIdentify.getString("type");
                DynamicObject innerAccount = info.getDynamicObject("inneraccount");
                if ("0".equals(type) && innerAccount != null) {
                    journalInfo.setAccountBank(AccountBankHelper.getAccountBankById(innerAccount.getLong("id")));
                }
            }
        }
        return journalInfo;
    }

    /**
     * Creates a journal holding the bill-level values from setBillValue, a source bill type
     * override for two bill types, and one entry per row of the entry collection with amount,
     * local amount and fund flow item.
     */
    private JournalInfo createBaseJournal(DynamicObject info, boolean isPay) {
        JournalInfo journalInfo = new JournalInfo();
        setBillValue(journalInfo, info);
        DynamicObject billType = info.getDynamicObject("billtype");
        if (billType != null) {
            long type = billType.getLong("id");
            // These overrides replace the entity name that setBillValue stored as the source bill
            // type.
            if (BillTypeConstants.PAYBILL_SYN.equals(type)){
                journalInfo.setSourceBillType("cas_paybill_synonym");
            } if(BillTypeConstants.PAYBILL_CASH.equals(type)) {
                journalInfo.setSourceBillType("cas_paybill_cash");
            }
        }
        DynamicObjectCollection entryColl = info.getDynamicObjectCollection("entry");
        // An empty entry collection yields an empty entry list, not an error.
        List<JournalEntryInfo> entryList = new ArrayList<>(entryColl.size());
        for (int i = 0; i < entryColl.size(); i++) {
            DynamicObject entry = entryColl.get(i);
            JournalEntryInfo entryInfo = new JournalEntryInfo();
            BigDecimal e_actamt = entry.getBigDecimal("e_actamt");
            entryInfo.setAmount(e_actamt);
            entryInfo.setLocalAmount(entry.getBigDecimal("e_localamt"));
            // Only cross-currency bills on the payer side are converted: amount is e_actamt
            // through agreedrate and agreedquotation, then local amount is that converted amount
            // through dpexchangerate and dppayquotation; precision comes from each currency's
            // amtprecision, or 10 when the currency is missing.
            if (info.getBoolean("isdiffcur")){
                if (isPay){
                    DynamicObject dpCurrency = info.getDynamicObject("dpcurrency");
                    String agreedquotation = info.getString("agreedquotation");
                    if (dpCurrency != null){
                        entryInfo.setAmount(QuotationHelper.callToCurrency(e_actamt, info.getBigDecimal("agreedrate"), agreedquotation, dpCurrency.getInt("amtprecision")));
                    }else {
                        entryInfo.setAmount(QuotationHelper.callToCurrency(e_actamt, info.getBigDecimal("agreedrate"), agreedquotation, 10));
                    }
                    DynamicObject baseCurrency = info.getDynamicObject("basecurrency");
                    String dppayquotation = info.getString("dppayquotation");
                    if (baseCurrency != null){
                        entryInfo.setLocalAmount(QuotationHelper.callToCurrency(entryInfo.getAmount(), info.getBigDecimal("dpexchangerate"), dppayquotation,baseCurrency.getInt("amtprecision")));
                    }else {
                        entryInfo.setLocalAmount(QuotationHelper.callToCurrency(entryInfo.getAmount(), info.getBigDecimal("dpexchangerate"), dppayquotation, 10));
                    }
                }
            }
            entryInfo.setFundFlowItem(entry.getDynamicObject("e_fundflowitem"));
            entryList.add(entryInfo);
        }
        journalInfo.setEntry(entryList);
        return journalInfo;
    }

    /**
     * Fills the fields every journal shares: credit and local amount, currency, exchange rate,
     * dates, settlement, cashier, source bill and bank check data, and the pay dates.
     */
    private void setBillValue(JournalInfo journalInfo, DynamicObject info) {
        // The rate defaults to dpexchangerate; fee payments that carry both properties use the
        // bill's exchangerate instead.
        BigDecimal rate = info.getBigDecimal("dpexchangerate");
        // 费用付款时取单据上的汇率
        if (info.containsProperty("feepay") && info.containsProperty("exchangerate") && info.getBoolean("feepay")){
            rate = info.getBigDecimal("exchangerate");
        }
        // A zero rate becomes 1, so a total of 100 stays 100 in local currency instead of
        // converting to zero.
        if (rate.compareTo(BigDecimal.ZERO) == 0) {
            rate = BigDecimal.ONE;
        }
        // Single-stream bills copy dpamt and dplocalamt directly; other bills use totalpayamt as
        // credit, record the fee, and convert totalpayamt with the rate and dppayquotation.
        if (info.getBoolean("singlestream")){
            journalInfo.setCreditAmount(info.getBigDecimal("dpamt"));
            journalInfo.setLocalAmount(info.getBigDecimal("dplocalamt"));
        }else {
            DynamicObject baseCurrency = info.getDynamicObject("basecurrency");
            String quotation = info.getString("dppayquotation");
            BigDecimal totalpayamt = info.getBigDecimal("totalpayamt");
            journalInfo.setCreditAmount(totalpayamt);
            journalInfo.setFee(info.getBigDecimal("fee"));
            BigDecimal localAmount = BigDecimal.ZERO;
            if (baseCurrency != null){
                localAmount = QuotationHelper.callToCurrency(totalpayamt,rate,quotation,baseCurrency.getInt("amtprecision"));
            }else {
                localAmount = QuotationHelper.callToCurrency(totalpayamt,rate,quotation,10);
            }
            journalInfo.setLocalAmount(localAmount);
        }
        // For fee payments with all four properties, the local amount is recomputed from
        // totalpayamt with payquotation, replacing the value set by either branch above,
        // single-stream included.
        if (info.containsProperty("feepay") && info.containsProperty("basecurrency")
                && info.containsProperty("payquotation")
                && info.containsProperty("totalpayamt") && info.getBoolean("feepay")) {

            // 费用付款时按付款报价方式重算本位币金额
            DynamicObject baseCurrency = info.getDynamicObject("basecurrency");
            String quotation = info.getString("payquotation");
            BigDecimal totalpayamt = info.getBigDecimal("totalpayamt");
            BigDecimal localAmount = BigDecimal.ZERO;
            if (baseCurrency != null) {
                localAmount = QuotationHelper.callToCurrency(totalpayamt, rate, quotation, baseCurrency.getInt("amtprecision"));
            } else {
                localAmount = QuotationHelper.callToCurrency(totalpayamt, rate, quotation, 10);
            }
            journalInfo.setLocalAmount(localAmount);

        }

        // Debit is always zero here; bookOppJournal and the inner-account journal move the amount
        // to the debit afterwards.
        journalInfo.setDebitAmount(BigDecimal.ZERO);
        journalInfo.setCurrency(info.getDynamicObject("dpcurrency"));
        journalInfo.setExchangeRate(rate);
        journalInfo.setBizDate(info.getDate("bizdate"));
        journalInfo.setDescription(info.getString("description"));
        journalInfo.setSource(2);
        journalInfo.setSettlementType(info.getDynamicObject("settletype"));
        journalInfo.setSettlementNumber(info.getString("settletnumber"));
        journalInfo.setCashier(DynamicObjectHelper.wapDynamic("bos_user", info.get("cashier")));
        // The bill entity name is the default source bill type; createBaseJournal may override it
        // for the synonym and cash bill types.
        journalInfo.setSourceBillType(info.getDataEntityType().getName());
        journalInfo.setSourceBillNumber(info.getString("billno"));
        journalInfo.setBillno(info.getString("billno"));
        journalInfo.setSourceBillId(info.getLong("id"));
        journalInfo.setBankCheckFlag(info.getString("bankcheckflag"));
        // The bank check entity is the bankcheckentity collection when it has rows, otherwise the
        // bankcheckflag string.
        if (info.containsProperty("bankcheckentity")) {
            DynamicObjectCollection bankEntry = info.getDynamicObjectCollection("bankcheckentity");
            if (bankEntry.size() > 0) {
                journalInfo.setBankCheckEntity(info.getDynamicObjectCollection("bankcheckentity"));
            } else {
                journalInfo.setBankCheckEntity(info.getString("bankcheckflag"));
            }
        } else {
            journalInfo.setBankCheckEntity(info.getString("bankcheckflag"));
        }
        journalInfo.setPayDate(info.getDate("paydate"));
        journalInfo.setPaychannel(info.getString("paymentchannel"));
        journalInfo.setTraceDate(info.getDate("acttradedate"));
        // pd and payDate both start as the bill's paydate and are only replaced below when that
        // date is empty.
        journalInfo.setPd(info.getDate("paydate"));
        journalInfo.setAvd(info.getDate("expectdate"));
        journalInfo.setFeepayer(info.getString("feepayer"));
        //传入制单日期
        journalInfo.setPreparationdate(info.getDate("createtime"));
        String payChannel = info.getString("paymentchannel");
        // cs109 holds a set of payment channel values for the org, deciding which channels also
        // get the computed payDate.
        Set<String> cs109 =SystemParameterHelper.getParameterComboxs(info.getDynamicObject("org").getLong("id"), "cs109");
        // Without a paydate, getPayDate computes one for the bill's org: pd always takes it, but
        // payDate only when the bill's payment channel is in cs109. The result is null when no
        // option was set.
        if(EmptyUtil.isEmpty(info.getDate("paydate"))){
            DynamicObject org = info.getDynamicObject("org");
            Set<Long> orgIds = new HashSet<>(2);
            orgIds.add(org.getLong("id"));

            Date payDate = getPayDate(info,orgIds);
            journalInfo.setPd(payDate);
            if(cs109.contains(payChannel)){
                journalInfo.setPayDate(payDate);
            }
        }
    }

    /**
     * 非单笔、非异币、非蓝补且手续费大于零时，视为扣除手续费
     */
    private boolean isDeductFee(DynamicObject info){
        // Example: fee 5 on a bill that is not single-stream, not cross-currency and not paid
        // through the BEI channel returns true; a fee of 0, or any of those three flags set,
        // returns false.
        boolean singlestream = info.getBoolean("singlestream");
        boolean isdiffcur = info.getBoolean("isdiffcur");
        BigDecimal fee = info.getBigDecimal("fee");
        if (!singlestream && !isdiffcur && !isBeiPay(info) && fee.compareTo(BigDecimal.ZERO) > 0){
            return true;
        }
        return false;
    }
    private boolean isBeiPay(DynamicObject info){
        // True only when the payment channel string equals PaymentChannelEnum.BEI's value.
        String paymentchannel = info.getString("paymentchannel");
        if(PaymentChannelEnum.BEI.getValue().equals(paymentchannel)){
            return true;
        }
        return false;
    }

    /**
     * Always throws with a localized message; batches of bills go through getJournalInfoLists
     * instead.
     */
    @Override
    public List<JournalInfo> getJournalInfoList(DynamicObjectCollection billColl) {
        throw new RuntimeException( ResManager.loadKDString("付款单暂不支持批量登账", "PaymentBillBookJournalBuilder_0", "fi-cas-business", new Object[0]));
    }

    /**
     * Builds the journals for each bill in a batch and returns them keyed by bill id, following
     * the same rules as the single-bill method with lookups shared across the batch.
     */
    @Override
    public Map<Long, List<JournalInfo>> getJournalInfoLists(DynamicObjectCollection billColl, Map<Long, Exception> errorResult) {
        Map<Long, List<JournalInfo>> listMap = new HashMap<>();
        // Org ids come only from bills that have an org, and cs1047 is fetched once for all of
        // them; the result is keyed by the org id as a string.
        Set<Long> orgIds = billColl.parallelStream()
                .filter(d -> CasHelper.isNotEmpty(d.getDynamicObject("org")))
                .map(d -> d.getDynamicObject("org").getLong("id"))
                .collect(Collectors.toSet());
        Map<String, Object> cs1047Map = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(orgIds), "cs1047");
        // Distinct payee bank account ids are queried once from bd_accountbanks, giving an
        // id-to-isvirtual map; the query is skipped when no bill has one.
        Set<Long> acctIds = billColl.parallelStream()
                .filter(d -> CasHelper.isNotEmpty(d.getLong("payeeacctbank")))
                .map(d -> d.getLong("payeeacctbank"))
                .collect(Collectors.toSet());
        Map<Long, Boolean> acctBankMap = new HashMap<>(acctIds.size());
        if (acctIds.size() > 0) {
            DynamicObjectCollection acctBanks = QueryServiceHelper.query("bd_accountbanks", "id,isvirtual", new QFilter[]{ new QFilter("id", "in", acctIds) });
            acctBankMap = acctBanks.parallelStream()
                    .collect(Collectors.toMap(
                            d -> d.getLong("id"),
                            d -> d.getBoolean("isvirtual")
                    ));
        }
        for (DynamicObject info : billColl) {
            List<JournalInfo> list = new ArrayList<>();
            Long id = info.getLong("id");

            // Every bill gets its payer journal first, before any payee checks.
            JournalInfo payerJournal = bookPayerJournal(info);
            list.add(payerJournal);
            String payeeType = info.getString("payeetype");
            // A customer or supplier payee never gets a payee journal, so the bill keeps only its
            // payer journal.
            if(AsstActTypeEnum.CUSTOMER.getValue().equals(payeeType) || AsstActTypeEnum.SUPPLIER.getValue().equals(payeeType)) {
                listMap.put(id, list);
                continue;
            }
            DynamicObject org = info.getDynamicObject("org");
            DynamicObject billType = info.getDynamicObject("billtype");
            Long payeeacctbank = info.getLong("payeeacctbank");
            String sourcebilltype = info.getString("sourcebilltype");
            Long payee = info.getLong("payee");
            String payeename = info.getString("payeename");

            // A missing bill type counts as not cash; cash pay bills follow the same payee-account
            // rule as the single-bill method and skip the cs1047 checks.
            boolean isCashPayBill = CasHelper.isEmpty(billType) ? false
                    : BillTypeConstants.PAYBILL_CASH.longValue() == billType.getLong("id");
            if (isCashPayBill) {
                if ( CasHelper.isNotEmpty(info.get("payeeacctbank"))
                        || CasHelper.isNotEmpty(info.get("payeeacctcash"))) {
                    JournalInfo oppJournal = bookOppJournal(info);
                    list.add(oppJournal);
                }
                listMap.put(id, list);
                continue;
            }

            Long orgId = CasHelper.isEmpty(org) ? 0L : org.getLong("id");
            // cs1047 is read from the preloaded map by the org id string.
            boolean cs1047 = (Boolean) cs1047Map.get(String.valueOf(orgId));
            logger.info("---> PaymentBillBookJournalBuilder.getJournalInfoLists(): billno=[{}], cs1047=[{}]",
                    info.getString("billno"), cs1047);
            if( cs1047 ) {
                // As in the single-bill method, the payee matches the org by id or by its name in
                // the current locale.
                boolean sameName = org.getLocaleString("name").getLocaleValue().equals(payeename);
                if ((orgId.compareTo(payee)==0 || sameName)
                        && CasHelper.isNotEmpty(payeeacctbank)
                        && !"fca_transdownbill".equalsIgnoreCase(sourcebilltype)
                        && !"fca_transupbill".equalsIgnoreCase(sourcebilltype)) {
                    // Only Boolean.TRUE counts as virtual, so an account missing from the query
                    // result gets a payee journal; this batch path checks the isvirtual flag only,
                    // not the bank category.
                    boolean isVirtAcct = Boolean.TRUE.equals(acctBankMap.get(payeeacctbank));
                    if (!isVirtAcct) {
                        JournalInfo oppJournal = bookOppJournal(info);
                        list.add(oppJournal);
                    }
                }
            }

            // Bills that reach here without meeting the payee conditions still map to a list
            // holding their payer journal.
            listMap.put(id, list);
        }
        return listMap;
    }

    /**
     * Must be called before building journals for getPayDate to compute a date; otherwise pay
     * dates for bills without paydate stay null.
     */
    public void setOption(OperateOption option) {
        this.option = option;
    }

    /**
     * Reads cs1046 from the option variables, defaulting to an empty string, loads the
     * selectpaydate parameter for the given orgs, and passes these with all variables to
     * PaymentPayHelper.confirmPayDate.
     */
    private Date getPayDate(DynamicObject paybill,Set<Long> setOrg) {
        if(option==null){
            return null;
        }
        Map<String,String> params = option.getVariables();
        String cs1046 = params.get("cs1046")!=null?params.get("cs1046"):"";
        Map<String,Object> paydateMap = SystemParameterHelper.getSystemParamsByOrgIds(new ArrayList<>(setOrg),"selectpaydate");
        return PaymentPayHelper.confirmPayDate(paybill,cs1046,params,paydateMap);
    }
}
