/*
 * Computes three statistics on the current month's payment-side flow records (bei_intelpay rows
 * with a nonzero debit): the total, the number whose receredway is accepted or empty, and that
 * number as a rounded-up percentage. combineData loads the filtered rows twice, counts the first
 * array and filters the second in memory. Each result is added through buildData with a localized
 * label and a code, in the order total, matched, percentage.
 */
package kd.fi.cas.mservice.digit.handler.matchorders;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.mservice.digit.ICombineDataProcessHandler;
import kd.fi.cas.mservice.digit.helper.BankAcctHelper;
import kd.fi.cas.util.EmptyUtil;

public class ThisMonthMatchOrdersPayEntryProcessHandler implements ICombineDataProcessHandler {

    @Override
    public List<Map<String, String>> combineData() {
        // The range comes from getThisMonthDateRange. The filter uses startDate inclusively and
        // endDate exclusively.
        Tuple<Date, Date> dateRange = getThisMonthDateRange();
        Date startDate = dateRange.item1;
        Date endDate = dateRange.item2;


        List<Map<String, String>> data = new ArrayList<>(3);

        // 被动付款入账流水总数
        QFilter qFilter = (new QFilter("receredtype", "=", "3")).and(new QFilter("debitamount", "!=", 0)).and(new QFilter("bizdate", ">=", startDate)).and(new QFilter("bizdate", "<", endDate)).and(new QFilter("accountbank", "not in", BankAcctHelper.getVirtAcctIds()));
        // Selects rows with receredtype 3, a nonzero debitamount, a bizdate within the month and
        // an accountbank outside the virtual account ids, fetching only id and receredway.
        DynamicObject[] intelpays = BusinessDataServiceHelper.load("bei_intelpay", "id,receredway", new QFilter[]{qFilter});
        // A null load result becomes a count of 0.
        int payEntryCount = intelpays != null ? intelpays.length : 0;
        data.add(buildData(ResManager.loadKDString("当月被动付款入账流水总数", "LastMonthReceiptEntryHandler_01", "fi-cas-mservice"),
                String.valueOf(payEntryCount),
                "dybdfkrzlszs", true));

        Set<String> receredWays = new HashSet<>(1);
        receredWays.add("automatch");
        receredWays.add("beipay");
        receredWays.add("rule");
        receredWays.add("claim");
        receredWays.add("hand");
        receredWays.add("handmerge");

        // A second load with the same filter supplies the rows for the matched count, so that
        // count and payEntryCount come from separate reads.
        DynamicObject[] reloadedIntelpays = BusinessDataServiceHelper.load("bei_intelpay", "id,receredway", new QFilter[]{qFilter});
        // A row passes when receredway is empty or is one of automatch, beipay, rule, claim, hand
        // or handmerge. Any other non-empty value is excluded.
        List<DynamicObject> matchedIntelpays = Arrays.stream(reloadedIntelpays).filter(o -> {
            boolean result = false;
            String receredway = o.getString("receredway");
            if (receredWays.contains(receredway)) {
                result = true;
            } else if (EmptyUtil.isEmpty(receredway)) {
                result = true;
            }
            return result;
        }).collect(Collectors.toList());
        int autoPayEntryCount = matchedIntelpays != null ? matchedIntelpays.size() : 0;
        data.add(buildData(ResManager.loadKDString("当月智能付款配单入账总数", "LastMonthReceiptEntryHandler_02", "fi-cas-mservice"),
                String.valueOf(autoPayEntryCount),
                "dyznfkpdrzzs", true));

        // 百分比
        int percent = payEntryCount == 0 ? 0 : (int) ((autoPayEntryCount * 100L + payEntryCount - 1) / payEntryCount);
        // Rounds the share upward: 5 matched of 8 gives (500 + 7) / 8 = 63. The 100L factor
        // prevents int overflow, and a zero total gives 0 rather than a division by zero.
        data.add(buildData(ResManager.loadKDString("当月智能付款配单入账占比", "LastMonthReceiptEntryHandler_03", "fi-cas-mservice"),
                String.valueOf(percent),
                "dyznfkpdrzzb", false));
        return data;
    }
}
