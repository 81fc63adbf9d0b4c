package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.SourceBillTypeEnum;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;

/**
 * The balance adjustment table (cas_balanceadjust) of a bank account and currency. Statement
 * items not yet in the books go to enter_entry and adjust the journal balance (plus credits,
 * minus debits); journal items not yet on the statement go to bank_entry and adjust the
 * statement balance (plus debits, minus credits).
 */
public class BalanceAdjustHelper {

    private static final String STATEMENT = "cas_bankstatement";

    private BalanceAdjustHelper() {
    }

    /**
     * The ids of the entity's items (statements or journals) of the org, account and currency
     * that were checked up to the end date in a check that also holds items after it: they are
     * still outstanding on that date.
     */
    public static List<String> getHasCheckedByDate(Long orgId, Long accountId, Long currencyId, Date endDate, String entity) {
        List<String> ids = new ArrayList<>();
        Date end = DateUtils.getDataFormat(endDate, false);
        DynamicObject[] results = BusinessDataServiceHelper.load("cas_checkedresult", "id,accountbank,currency,entry.org,entry.bizdate,entry.bizobjectid,entry.bizobject",
                new QFilter[]{new QFilter("accountbank", "=", accountId), new QFilter("currency", "=", currencyId)});
        for (DynamicObject result : results) {
            DynamicObjectCollection entries = result.getDynamicObjectCollection("entry");
            boolean after = entries.stream().anyMatch(e -> e.getDate("bizdate") != null && e.getDate("bizdate").after(end));
            if (!after) {
                continue;
            }
            for (DynamicObject entry : entries) {
                Date bizDate = entry.getDate("bizdate");
                boolean ofOrg = entry.getDynamicObject("org") == null || entry.getDynamicObject("org").getLong("id") == orgId;
                if (bizDate != null && !bizDate.after(end) && ofOrg && entity.equals(entry.getString("bizobject"))) {
                    ids.add(entry.getString("bizobjectid"));
                }
            }
        }
        return ids;
    }

    /**
     * Adjusts the table by the entity's items that pass the filters, starting from the balance
     * given. The first pass (alreadyChecked false) rebuilds the entry and the totals; a second
     * pass (true) adds its items to them. The table is changed in place and returned.
     */
    public static DynamicObject adJustAmount(DynamicObject adjust, BigDecimal startBalance, String entity, QFilter[] filters, boolean alreadyChecked) {
        boolean statement = STATEMENT.equals(entity);
        DynamicObjectCollection entry = adjust.getDynamicObjectCollection(statement ? "enter_entry" : "bank_entry");
        if (!alreadyChecked) {
            entry.clear();
        }
        DynamicObject[] items = BusinessDataServiceHelper.load(entity, statement
                ? "id,description,settlementtype,settlementnumber,bizdate,debitamount,creditamount,ratesdate,bankvouvherno,tradenumber,source,balanceamt"
                : "id,accountbank,sourcebilltype,sourcebillnumber,sourcebillid,bookdate,bizdate,description,settlementtype,settlementnumber,debitamount,creditamount,source,cashier,feepayer",
                filters, statement ? "bizdate" : "bookdate");
        BigDecimal debitSum = BigDecimal.ZERO;
        BigDecimal creditSum = BigDecimal.ZERO;
        Map<Object, String[]> vouchers = statement ? new HashMap<>() : getBankJournalVoucher(items);
        for (DynamicObject item : items) {
            if (statement) {
                addStatementRow(entry.addNew(), item);
            } else {
                addJournalRow(entry.addNew(), item, vouchers.get(item.getPkValue()));
            }
            debitSum = debitSum.add(item.getBigDecimal("debitamount"));
            creditSum = creditSum.add(item.getBigDecimal("creditamount"));
        }
        if (statement) {
            // 调整后日记账余额 = 日记账余额 + 银行已收企业未收 - 银行已付企业未付
            BigDecimal got = alreadyChecked ? adjust.getBigDecimal("bankgotamt").add(creditSum) : creditSum;
            BigDecimal payed = alreadyChecked ? adjust.getBigDecimal("bankpayedamt").add(debitSum) : debitSum;
            BigDecimal balance = alreadyChecked ? adjust.getBigDecimal("journalbalamt") : startBalance;
            adjust.set("journalbalamt", balance);
            adjust.set("bankgotamt", got);
            adjust.set("bankpayedamt", payed);
            adjust.set("adjustjournalamt", balance.add(got).subtract(payed));
        } else {
            // 调整后对账单余额 = 对账单余额 + 企业已收银行未收 - 企业已付银行未付
            BigDecimal got = alreadyChecked ? adjust.getBigDecimal("entprgotamt").add(debitSum) : debitSum;
            BigDecimal payed = alreadyChecked ? adjust.getBigDecimal("entprpayedamt").add(creditSum) : creditSum;
            BigDecimal balance = alreadyChecked ? adjust.getBigDecimal("statmntbalamt") : startBalance;
            adjust.set("statmntbalamt", balance);
            adjust.set("entprgotamt", got);
            adjust.set("entprpayedamt", payed);
            adjust.set("adjuststatementamt", balance.add(got).subtract(payed));
        }
        return adjust;
    }

    private static void addStatementRow(DynamicObject row, DynamicObject statement) {
        row.set("sourcetype", STATEMENT);
        row.set("billid", statement.getLong("id"));
        row.set("enter_description", statement.getString("description"));
        row.set("enter_settletype", statement.getString("settlementtype.name"));
        row.set("enter_settlenumber", statement.getString("settlementnumber"));
        row.set("enter_bizdate", statement.getDate("bizdate"));
        row.set("enter_debitamount", statement.getBigDecimal("debitamount"));
        row.set("enter_creditamount", statement.getBigDecimal("creditamount"));
        row.set("ratesdate", statement.get("ratesdate"));
        row.set("bankvouvherno", statement.getString("bankvouvherno"));
        row.set("tradenumber", statement.getString("tradenumber"));
        row.set("source", statement.getString("source"));
        row.set("balanceamt", statement.getBigDecimal("balanceamt"));
    }

    private static void addJournalRow(DynamicObject row, DynamicObject journal, String[] voucher) {
        row.set("bank_org", journal.get("accountbank.openorg"));
        row.set("banksourcetype", "cas_bankjournal");
        row.set("bankbillid", journal.getLong("id"));
        row.set("bank_bookdate", journal.getDate("bookdate"));
        row.set("bank_bizdate", journal.getDate("bizdate"));
        row.set("bank_description", journal.getString("description"));
        if (voucher != null) {
            row.set("bank_vouchernumber", voucher[1]);
            row.set("bank_billnumber", voucher[2]);
            row.set("bank_vouchertype", voucher[3]);
        }
        row.set("bank_billtype", SourceBillTypeEnum.getName(journal.getString("sourcebilltype")));
        row.set("bank_settletype", journal.getString("settlementtype.name"));
        row.set("bank_settlenumber", journal.getString("settlementnumber"));
        row.set("bank_debitamount", journal.getBigDecimal("debitamount"));
        row.set("bank_creditamount", journal.getBigDecimal("creditamount"));
        row.set("banksource", journal.getString("source"));
        row.set("cashier", journal.getString("cashier.name"));
        row.set("feepayer", journal.getString("feepayer"));
    }

    /**
     * Sets the difference of the adjusted balances (diffamt) and whether the table shows a bank
     * error (bankcg: the adjusted balances differ).
     */
    public static void setDiffAndBankCg(DynamicObject adjust) {
        BigDecimal diff = adjust.getBigDecimal("adjustjournalamt").subtract(adjust.getBigDecimal("adjuststatementamt"));
        adjust.set("diffamt", diff);
        adjust.set("bankcg", diff.signum() != 0);
    }

    /**
     * The net amount (debit less credit) of the valid bank journals of the org, account and
     * currency booked in the period.
     */
    public static BigDecimal getAmountByPeriod(long periodId, long accountId, long orgId, long currencyId) {
        BigDecimal amount = BigDecimal.ZERO;
        for (DynamicObject row : QueryServiceHelper.query("cas_bankjournal", "debitamount, creditamount", new QFilter[]{
            new QFilter("period", "=", periodId), new QFilter("accountbank", "=", accountId), new QFilter("org", "=", orgId),
            new QFilter("currency", "=", currencyId), new QFilter("isvalid", "=", "1")})) {
            amount = amount.add(row.getBigDecimal("debitamount")).subtract(row.getBigDecimal("creditamount"));
        }
        return amount;
    }

    /**
     * The latest table (by date) of the org, account and currency; null when there is none.
     */
    public static DynamicObject getLastBalanceAdjust(Long orgId, long accountId, long currencyId) {
        DynamicObject[] adjusts = BusinessDataServiceHelper.load("cas_balanceadjust", "id,billno,billstatus,bizdate", new QFilter[]{
            new QFilter("org", "=", orgId), new QFilter("bankaccount", "=", accountId), new QFilter("currency", "=", currencyId)}, "bizdate desc");
        return adjusts.length == 0 ? null : adjusts[0];
    }

    /**
     * Per journal id, the voucher of its source bill: [voucher id, voucher number, source bill
     * number, voucher type, batch number]. Journals without a voucher have no key.
     */
    public static Map<Object, String[]> getBankJournalVoucher(DynamicObject[] journals) {
        Map<Object, String[]> result = new HashMap<>();
        for (DynamicObject journal : journals) {
            String billType = journal.getString("sourcebilltype");
            if (EmptyUtil.isEmpty(billType) || EmptyUtil.isEmpty(journal.get("sourcebillid"))) {
                continue;
            }
            DynamicObject voucher = QueryServiceHelper.queryOne("gl_voucher", "id, billno, vouchertype.name vouchertype, batchno", new QFilter[]{
                new QFilter("sourcebilltype", "=", billType), new QFilter("sourcebill", "=", journal.get("sourcebillid"))});
            if (voucher != null) {
                result.put(journal.getPkValue(), new String[]{voucher.getString("id"), voucher.getString("billno"),
                    journal.getString("sourcebillnumber"), voucher.getString("vouchertype"), voucher.getString("batchno")});
            }
        }
        return result;
    }

    /**
     * True when the table's bank entry carries the voucher batch and payment number extension
     * fields.
     */
    public static boolean isHWProperty() {
        return EntityPropertyHelper.getEntryPropertys("cas_balanceadjust", "bank_entry").contains("hihn_voucherbatchnum");
    }
}
