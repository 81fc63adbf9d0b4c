/*
 * Builds export rows for unmatched records. getExportUnCheckHeadTitle gives the captions, and
 * doExprotUnCheckBatch appends one ordered map per record to a list the caller owns. A caller can
 * therefore call it once per batch and once per kind, all into the same list.
 */
package kd.fi.cas.formplugin.helper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.cas.helper.CasHelper;

/**
 * 未对账记录导出：银行对账单（bankcheck）与银行日记账（bankdaily）每条记录一行，列与表头标题一一对应。
 */
public class UnCheckExportHelper {

    /**
     * Only this value selects statement handling; bankdaily or any other kind is treated as a
     * journal.
     */
    public static final String BANK_CHECK = "bankcheck";
    public static final String BANK_DAILY = "bankdaily";

    /**
     * The helper keeps no state, so one shared instance serves every caller.
     */
    private static final UnCheckExportHelper INSTANCE = new UnCheckExportHelper();

    private UnCheckExportHelper() {
    }

    public static UnCheckExportHelper getInstance() {
        return INSTANCE;
    }

    /**
     * 表头标题，顺序与 doExprotUnCheckBatch 生成的每行的列一致。
     */
    public static String[] getExportUnCheckHeadTitle() {
        // The eleven captions map by position to the eleven keys put into each row, from bizobject
        // first to billno last; changing one side without the other shifts the columns.
        return new String[]{
                ResManager.loadKDString("业务对象", "UnCheckExportHelper_0", "fi-cas-formplugin"),
                ResManager.loadKDString("组织名称", "UnCheckExportHelper_1", "fi-cas-formplugin"),
                ResManager.loadKDString("银行账号", "UnCheckExportHelper_2", "fi-cas-formplugin"),
                ResManager.loadKDString("币别", "UnCheckExportHelper_3", "fi-cas-formplugin"),
                ResManager.loadKDString("日期", "UnCheckExportHelper_4", "fi-cas-formplugin"),
                ResManager.loadKDString("借方金额", "UnCheckExportHelper_5", "fi-cas-formplugin"),
                ResManager.loadKDString("贷方金额", "UnCheckExportHelper_6", "fi-cas-formplugin"),
                ResManager.loadKDString("对方户名", "UnCheckExportHelper_7", "fi-cas-formplugin"),
                ResManager.loadKDString("摘要", "UnCheckExportHelper_8", "fi-cas-formplugin"),
                ResManager.loadKDString("结算号", "UnCheckExportHelper_9", "fi-cas-formplugin"),
                ResManager.loadKDString("单据号", "UnCheckExportHelper_10", "fi-cas-formplugin")};
    }

    /**
     * 把一批未勾对记录逐条追加到导出行中。kind 为 bankcheck 时是银行对账单（日期取交易日期），
     * bankdaily 时是银行日记账（日期取记账日期）。
     */
    public void doExprotUnCheckBatch(List<Map<String, Object>> rows, String kind, DynamicObject[] records) {
        // A null batch leaves rows untouched.
        if (records == null) {
            return;
        }
        boolean isCheck = BANK_CHECK.equals(kind);
        // The caption is resolved once per batch and repeated in every row.
        String bizObject = isCheck ? ResManager.loadKDString("银行对账单", "CheckResultPlugin_21", "fi-cas-formplugin")
                : ResManager.loadKDString("银行日记账", "CheckResultPlugin_22", "fi-cas-formplugin");
        for (DynamicObject record : records) {
            // Insertion order is the column order, which is why a LinkedHashMap is used.
            Map<String, Object> row = new LinkedHashMap<>(16);
            row.put("bizobject", bizObject);
            row.put("org", CasHelper.getLocalValue(record.getDynamicObject("org"), "name"));
            DynamicObject account = record.getDynamicObject("accountbank");
            // A record without a bank account exports an empty account number.
            row.put("accountbank", account == null ? "" : account.getString("bankaccountnumber"));
            row.put("currency", CasHelper.getLocalValue(record.getDynamicObject("currency"), "name"));
            // Statements export bizdate and journals export bookdate, both under the same date
            // column.
            row.put("date", record.getDate(isCheck ? "bizdate" : "bookdate"));
            row.put("debitamount", record.getBigDecimal("debitamount"));
            row.put("creditamount", record.getBigDecimal("creditamount"));
            row.put("oppunit", record.getString("oppunit"));
            row.put("description", record.getString("description"));
            row.put("settlementnumber", record.getString("settlementnumber"));
            row.put("billno", record.getString("billno"));
            rows.add(row);
        }
    }
}
