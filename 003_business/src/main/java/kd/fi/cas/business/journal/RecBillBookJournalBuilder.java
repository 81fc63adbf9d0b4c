/*
 * Turns receipt bills into cash journal data, one JournalInfo per bill, all built by
 * bookPayeeJournal. The two collection overloads only repeat the single-bill path over each bill
 * in collection order. bookPayeeJournal copies the org, the account, the amounts, the rate, the
 * currency, the counterparty, the settlement fields and the source-bill fields, and adds one
 * JournalEntryInfo per bill entry. The pay date comes from getRecDate, which reads the org's
 * selectrecdate system parameter. The cashier is whoever is the current user while building, so
 * the result depends on the calling context as well as on the bill.
 */
package kd.fi.cas.business.journal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.cas.helper.CasHelper;
import kd.fi.cas.helper.DynamicObjectHelper;
import kd.fi.cas.helper.SystemParameterHelper;

/**
 * The receipt's side of PaymentBillBookJournalBuilder: a receipt (cas_recbill) books one journal
 * line on the payee's account, its receiving bank account or else its cash account, debited with
 * the received amount, the payer as the opposite unit.
 */
public class RecBillBookJournalBuilder extends AbstractBookJournalBuilder {

    @Override
    public List<JournalInfo> getJournalInfoList(DynamicObject info) {
        // Capacity 1 because a receipt books exactly one payee-side line and no payer-side line.
        List<JournalInfo> journalInfoList = new ArrayList<>(1);
        journalInfoList.add(bookPayeeJournal(info));
        return journalInfoList;
    }

    @Override
    public List<JournalInfo> getJournalInfoList(DynamicObjectCollection billColl) {
        // Sized to the bill count, since each bill adds exactly one line.
        List<JournalInfo> journalInfoList = new ArrayList<>(billColl.size());
        for (DynamicObject info : billColl) {
            journalInfoList.addAll(getJournalInfoList(info));
        }
        return journalInfoList;
    }

    @Override
    public Map<Long, List<JournalInfo>> getJournalInfoLists(DynamicObjectCollection billColl, Map<Long, Exception> errorResult) {
        // LinkedHashMap keeps the collection's bill order; two bills with the same id would leave
        // only the later one's lines.
        Map<Long, List<JournalInfo>> listMap = new LinkedHashMap<>(billColl.size());
        for (DynamicObject info : billColl) {
            // Each value is a one-element list from the single-bill overload.
            listMap.put(info.getLong("id"), getJournalInfoList(info));
        }
        return listMap;
    }

    /**
     * Direction 1, debit actrecamt: a receiving bank account takes precedence over a cash account.
     */
    private JournalInfo bookPayeeJournal(DynamicObject info) {
        JournalInfo journalInfo = new JournalInfo();
        journalInfo.setOrg(info.getDynamicObject("org"));
        DynamicObject accountBank = info.getDynamicObject("accountbank");
        // The bank account is used when CasHelper.isNotEmpty accepts it; otherwise accountcash is
        // set as read, even if it is itself empty.
        if (CasHelper.isNotEmpty(accountBank)) {
            journalInfo.setAccountBank(accountBank);
        } else {
            journalInfo.setAccountCash(info.getDynamicObject("accountcash"));
        }
        journalInfo.setDirection(1);
        // Debit-only line: the credit side is fixed at zero, so a bill with actrecamt 500 books
        // debit 500 and credit 0.
        journalInfo.setDebitAmount(info.getBigDecimal("actrecamt"));
        journalInfo.setCreditAmount(BigDecimal.ZERO);
        journalInfo.setLocalAmount(info.getBigDecimal("localamt"));
        // A bill rate of 6.5 is kept as 6.5.
        BigDecimal rate = info.getBigDecimal("exchangerate");
        // A zero rate on the bill is stored as 1, as for pay bills.
        journalInfo.setExchangeRate(rate.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : rate);
        journalInfo.setCurrency(info.getDynamicObject("currency"));
        journalInfo.setOppUnit(info.getString("payername"));
        journalInfo.setOppAcctNumber(info.getString("payeracctbanknum"));
        DynamicObject payerBank = info.getDynamicObject("f7_payerbank");
        // Without a payer bank the opposite bank stays unset; the bank name is taken in the
        // current locale through getLocalValue.
        if (payerBank != null) {
            journalInfo.setOppBank(CasHelper.getLocalValue(payerBank, "name"));
        }
        journalInfo.setBatchNo(info.getString("bankcheckflag_tag"));
        journalInfo.setBizDate(info.getDate("bizdate"));
        journalInfo.setPayDate(getRecDate(info));
        journalInfo.setDescription(info.getString("txt_description"));
        journalInfo.setSource(2);
        journalInfo.setSettlementType(info.getDynamicObject("settletype"));
        journalInfo.setSettlementNumber(info.getString("settletnumber"));
        // the rec operation makes the current user the receipt's cashier
        journalInfo.setCashier(DynamicObjectHelper.wapDynamic("bos_user", CasHelper.getCurrentUser()));
        // The source bill type is the bill's entity name, so bills of other entities built here
        // keep their own type.
        journalInfo.setSourceBillType(info.getDataEntityType().getName());
        journalInfo.setSourceBillNumber(info.getString("billno"));
        journalInfo.setBillno(info.getString("billno"));
        journalInfo.setSourceBillId(info.getLong("id"));
        journalInfo.setBankCheckFlag(info.getString("bankcheckflag"));
        journalInfo.setPreparationdate(info.getDate("createtime"));
        DynamicObjectCollection entryColl = info.getDynamicObjectCollection("entry");
        List<JournalEntryInfo> entryList = new ArrayList<>(entryColl.size());
        // Entry lines follow the bill's entry order; a bill with no entries gives an empty entry
        // list.
        for (DynamicObject entry : entryColl) {
            JournalEntryInfo entryInfo = new JournalEntryInfo();
            entryInfo.setAmount(entry.getBigDecimal("e_actamt"));
            entryInfo.setLocalAmount(entry.getBigDecimal("e_localamt"));
            entryInfo.setFundFlowItem(entry.getDynamicObject("e_fundflowitem"));
            entryList.add(entryInfo);
        }
        journalInfo.setEntry(entryList);
        return journalInfo;
    }

    /** The receipt date the rec operation gives the bill: by the org's selectrecdate, its business or audit date, else now. */
    private static Date getRecDate(DynamicObject info) {
        DynamicObject org = info.getDynamicObject("org");
        // Queries the parameter for just this bill's org, so the lookup runs once per bill; the
        // result map is keyed by the org id as a string.
        Object selectRecDate = SystemParameterHelper.getSystemParamsByOrgIds(Collections.singletonList(org.getLong("id")), "selectrecdate")
                .get(org.getString("id"));
        // Date choice: "bizdate" gives the business date, "auditdate" the audit date, and any
        // other value, including an unset parameter (null), gives the current time.
        if ("bizdate".equals(selectRecDate)) {
            return info.getDate("bizdate");
        }
        return "auditdate".equals(selectRecDate) ? info.getDate("auditdate") : new Date();
    }
}
