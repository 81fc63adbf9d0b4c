/*
 * Computes three statistics on the current month's receipt-side flow records (bei_intelrec rows
 * with a nonzero credit): the total, the number with an accepted or empty receredway, and that
 * number as a rounded-up percentage of the total. combineData applies one filter to two loads. The
 * count comes from the first load, and the in-memory filtering runs on the second. Figures are
 * added via buildData with localized labels and codes, in the order total, matched, percentage.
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

public class ThisMonthMatchOrdersReceiptEntryProcessHandler implements ICombineDataProcessHandler {


    @Override
    public List<Map<String, String>> combineData() {
        // The filter below keeps bizdate at or after startDate and strictly before endDate.
        Tuple<Date, Date> dateRange = getThisMonthDateRange();
        Date startDate = dateRange.item1;
        Date endDate = dateRange.item2;

        List<Map<String, String>> data = new ArrayList<>(3);

        // 收款入账中心流水总数
        QFilter qFilter = (new QFilter("receredtype", "=", "3")).and(new QFilter("creditamount", "!=", 0)).and(new QFilter("bizdate", ">=", startDate)).and(new QFilter("bizdate", "<", endDate)).and(new QFilter("accountbank", "not in", BankAcctHelper.getVirtAcctIds()));
        // Requires receredtype 3, a nonzero creditamount, a bizdate inside the month and an
        // accountbank not in the virtual account ids. Only id and receredway are read.
        DynamicObject[] intelrecs = BusinessDataServiceHelper.load("bei_intelrec", "id,receredway", new QFilter[]{qFilter});
        // A null array counts as zero records.
        int recEntryCount = intelrecs != null ? intelrecs.length : 0;
        data.add(buildData(ResManager.loadKDString("当月收款入账中心流水总数", "LastMonthReceiptEntryHandler_01", "fi-cas-mservice"),
                String.valueOf(recEntryCount),
                "dyskrzzxlszs", true));

        Set<String> receredWays = new HashSet<>(1);
        receredWays.add("automatch");
        receredWays.add("beipay");
        receredWays.add("rule");
        receredWays.add("claim");
        receredWays.add("hand");
        receredWays.add("handmerge");

        // The identical filter is applied again, and only this second array feeds the matched
        // count, so it reflects a separate read from recEntryCount.
        DynamicObject[] reloadedIntelrecs = BusinessDataServiceHelper.load("bei_intelrec", "id,receredway", new QFilter[]{qFilter});
        // Records with an empty receredway or one of the six listed codes are kept. A non-empty
        // code not in the set is the only way a record is dropped.
        List<DynamicObject> matchedIntelrecs = Arrays.stream(reloadedIntelrecs).filter(o -> {
            boolean result = false;
            String receredway = o.getString("receredway");
            if (receredWays.contains(receredway)) {
                result = true;
            } else if (EmptyUtil.isEmpty(receredway)) {
                result = true;
            }
            return result;
        }).collect(Collectors.toList());
        int autoRecEntryCount = matchedIntelrecs != null ? matchedIntelrecs.size() : 0;
        data.add(buildData(ResManager.loadKDString("当月智能收款配单入账总数", "LastMonthReceiptEntryHandler_02", "fi-cas-mservice"),
                String.valueOf(autoRecEntryCount),
                "dyznskpdrzzs", true));

        // 百分比
        int percent = recEntryCount == 0 ? 0 : (int) ((autoRecEntryCount * 100L + recEntryCount - 1) / recEntryCount);
        // Ceiling percentage: 9 matched of 10 gives (900 + 9) / 10 = 90, and 1 of 200 gives (100 +
        // 199) / 200 = 1. A zero total yields 0.
        data.add(buildData(ResManager.loadKDString("当月智能收款配单入账占比", "LastMonthReceiptEntryHandler_03", "fi-cas-mservice"),
                String.valueOf(percent),
                "dyznskpdrzzb", false));
        // Returns the three entries in the order total, matched, percentage.
        return data;
    }
}
