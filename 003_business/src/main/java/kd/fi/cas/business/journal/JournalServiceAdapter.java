package kd.fi.cas.business.journal;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;

/**
 * Books bills into the bank journal (cas_bankjournal) and cash journal (cas_cashjournal). An
 * instance serves one operation: validation builds each bill's journal lines through the bill
 * type's builder and checks them, and keeps them until the booking step (book for one bill,
 * bookBatch for all) writes them. A line with a bank account goes to the bank journal, one with
 * only a cash account to the cash journal. Cancelling removes the journal records of the bills.
 */
public class JournalServiceAdapter {
    private static final Log logger = LogFactory.getLog(JournalServiceAdapter.class);
    private static final String BANK_JOURNAL = "cas_bankjournal";
    private static final String CASH_JOURNAL = "cas_cashjournal";

    /** Checked journal lines waiting for the booking step, by bill id. */
    private final Map<Long, List<JournalInfo>> preparedJournals = new LinkedHashMap<>();

    /** Builds and checks one bill's journal lines; throws when the bill can't be booked. */
    public void validateBook(AbstractBookJournalBuilder builder, DynamicObject bill) {
        long billId = bill.getLong("id");
        List<JournalInfo> journals = builder.getJournalInfoList(bill);
        checkBook(billId, journals);
        preparedJournals.put(billId, journals);
    }

    /**
     * Builds and checks the journal lines of many bills at once; a bill that fails gets its
     * exception in errorResult and is not booked.
     */
    public void validateBookBatch(AbstractBookJournalBuilder builder, DynamicObjectCollection bills, Map<Long, Exception> errorResult) {
        Map<Long, List<JournalInfo>> journalsByBill = builder.getJournalInfoLists(bills, errorResult);
        for (Map.Entry<Long, List<JournalInfo>> journals : journalsByBill.entrySet()) {
            if (errorResult.containsKey(journals.getKey())) {
                continue;
            }
            try {
                checkBook(journals.getKey(), journals.getValue());
                preparedJournals.put(journals.getKey(), journals.getValue());
            } catch (KDBizException e) {
                errorResult.put(journals.getKey(), e);
            }
        }
    }

    /** Writes the journal records validateBook prepared for this bill. */
    public void book(DynamicObject bill) {
        List<JournalInfo> journals = preparedJournals.remove(bill.getLong("id"));
        if (journals == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据%s未通过登账校验，不能登账。",
                    "JournalServiceAdapter_0", "fi-cas-business"), bill.getString("billno")));
        }
        save(journals);
    }

    /** Writes the journal records of every bill validated so far. */
    public void bookBatch() {
        List<JournalInfo> journals = new ArrayList<>();
        preparedJournals.values().forEach(journals::addAll);
        preparedJournals.clear();
        save(journals);
    }

    /**
     * Checks that the bills' journal records may be removed: a record already checked against the
     * bank statement may not. Failing bills get an exception in errorResult; the others' journal
     * record ids are put in journalIds by bill id.
     */
    public void validateCancelBooks(Map<Long, DynamicObject> bills, Map<Long, Exception> errorResult, Map<Long, List<Long>> journalIds) {
        if (bills.isEmpty()) {
            return;
        }
        for (String entity : new String[] {BANK_JOURNAL, CASH_JOURNAL}) {
            String fields = BANK_JOURNAL.equals(entity) ? "id,billno,sourcebillid,ischeck" : "id,billno,sourcebillid";
            DynamicObjectCollection journals = QueryServiceHelper.query(entity, fields,
                    new QFilter[] {new QFilter("sourcebillid", "in", bills.keySet())});
            for (DynamicObject journal : journals) {
                long billId = journal.getLong("sourcebillid");
                if (BANK_JOURNAL.equals(entity) && journal.getBoolean("ischeck")) {
                    errorResult.put(billId, new KDBizException(String.format(ResManager.loadKDString(
                            "日记账%s已与银行对账单勾对，不能取消登账。", "JournalServiceAdapter_1", "fi-cas-business"),
                            journal.getString("billno"))));
                } else {
                    journalIds.computeIfAbsent(billId, k -> new ArrayList<>()).add(journal.getLong("id"));
                }
            }
        }
    }

    /** Removes the bank and cash journal records the bills booked. */
    public void cancelBooks(List<Long> billIds) {
        if (billIds == null || billIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("sourcebillid", "in", billIds);
        int bank = DeleteServiceHelper.delete(BANK_JOURNAL, new QFilter[] {filter});
        int cash = DeleteServiceHelper.delete(CASH_JOURNAL, new QFilter[] {filter});
        logger.info("cancelBooks " + billIds + ": bank journals " + bank + ", cash journals " + cash);
    }

    /** Every line needs a bank or cash account, and a bill is booked only once. */
    private void checkBook(long billId, List<JournalInfo> journals) {
        for (JournalInfo journal : journals) {
            if (journal.getAccountBank() == null && journal.getAccountCash() == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据%s的日记账没有银行账户或现金账户，不能登账。",
                        "JournalServiceAdapter_2", "fi-cas-business"), journal.getBillno()));
            }
        }
        QFilter booked = new QFilter("sourcebillid", "=", billId);
        if (QueryServiceHelper.exists(BANK_JOURNAL, new QFilter[] {booked})
                || QueryServiceHelper.exists(CASH_JOURNAL, new QFilter[] {booked})) {
            String billNo = journals.isEmpty() ? String.valueOf(billId) : journals.get(0).getBillno();
            throw new KDBizException(String.format(ResManager.loadKDString("单据%s已登日记账，不能重复登账。",
                    "JournalServiceAdapter_3", "fi-cas-business"), billNo));
        }
    }

    private void save(List<JournalInfo> journals) {
        List<DynamicObject> records = new ArrayList<>(journals.size());
        Set<String> entities = new HashSet<>(2);
        for (JournalInfo journal : journals) {
            DynamicObject record = toRecord(journal);
            entities.add(record.getDataEntityType().getName());
            records.add(record);
        }
        if (!records.isEmpty()) {
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
            logger.info("booked " + records.size() + " journal records into " + entities);
        }
    }

    private DynamicObject toRecord(JournalInfo journal) {
        boolean isBank = journal.getAccountBank() != null;
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(isBank ? BANK_JOURNAL : CASH_JOURNAL);
        DynamicObject org = journal.getOrg();
        record.set("org", org);
        if (isBank) {
            record.set("accountbank", journal.getAccountBank());
            record.set("openorg", journal.getAccountBank().get("openorg"));
            record.set("oppbank", journal.getOppBank());
            record.set("oppacctnumber", journal.getOppAcctNumber());
            record.set("settlementnumber", journal.getSettlementNumber());
            record.set("bankcheckflag", journal.getBankCheckFlag());
            record.set("ischeck", false);
            record.set("isvalid", true);
        } else {
            record.set("accountcash", journal.getAccountCash());
        }
        record.set("direction", journal.getDirection());
        record.set("currency", journal.getCurrency());
        record.set("exchangerate", journal.getExchangeRate());
        record.set("debitamount", journal.getDebitAmount());
        record.set("creditamount", journal.getCreditAmount());
        record.set("localamount", journal.getLocalAmount());
        record.set("oppunit", journal.getOppUnit());
        record.set("batchno", journal.getBatchNo());
        record.set("bizdate", journal.getBizDate());
        // A paid bill is booked on its pay date, otherwise on its business date.
        record.set("bookdate", journal.getPayDate() != null ? journal.getPayDate() : journal.getBizDate());
        record.set("description", journal.getDescription());
        record.set("source", journal.getSource());
        record.set("settlementtype", journal.getSettlementType());
        record.set("cashier", journal.getCashier());
        record.set("sourcebilltype", journal.getSourceBillType());
        record.set("sourcebillnumber", journal.getSourceBillNumber());
        record.set("sourcebillid", journal.getSourceBillId());
        record.set("paychannel", journal.getPaychannel());
        record.set("tracedate", journal.getTraceDate());
        record.set("pddate", journal.getPd());
        record.set("avddate", journal.getAvd());
        record.set("feepayer", journal.getFeepayer());
        record.set("preparationdate", journal.getPreparationdate());
        record.set("billstatus", BillStatusEnum.AUDIT.getValue());
        record.set("createtime", new Date());
        record.set("creator", Long.valueOf(RequestContext.get().getUserId()));
        String orgId = org == null ? null : String.valueOf(org.getPkValue());
        record.set("billno", CodeRuleServiceHelper.getNumber(record.getDataEntityType().getName(), record, orgId));
        DynamicObjectCollection entries = record.getDynamicObjectCollection("entry");
        for (JournalEntryInfo entryInfo : journal.getEntry()) {
            DynamicObject entry = entries.addNew();
            entry.set("e_fundflowitem", entryInfo.getFundFlowItem());
            entry.set("e_amount", entryInfo.getAmount());
            entry.set("e_localamount", entryInfo.getLocalAmount());
            entry.set("e_oppunit", journal.getOppUnit());
            entry.set("e_org", org);
            entry.set("e_currency", journal.getCurrency());
        }
        return record;
    }
}
