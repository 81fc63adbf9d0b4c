/*
 * Counts this month's passive receipt flows in bei_intelrec, then those among them with receredway
 * rule, automatch or beipay. It returns the total, the automatic count and the rounded-up
 * percentage as three buildData rows. Selection requires receredtype 3, a nonzero creditamount, a
 * bizdate from the start of this month's range up to but not including its end, and an accountbank
 * not in BankAcctHelper.getVirtAcctIds. Only id is loaded because the result arrays serve just for
 * their lengths.
 */
package kd.fi.cas.mservice.digit.handler.payrecv;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.mservice.digit.ICombineDataProcessHandler;
import kd.fi.cas.mservice.digit.helper.BankAcctHelper;

/**
 * 【当月收款流水入账】数次占比
 */
public class ThisMonthReceiptEntryProcessHandler implements ICombineDataProcessHandler {


    @Override
    public List<Map<String, String>> combineData() {
        // getThisMonthDateRange supplies the bounds; item1 is the first instant counted and item2
        // the first instant not counted.
        Tuple<Date, Date> dateRange = getThisMonthDateRange();
        Date startDate = dateRange.item1;
        Date endDate = dateRange.item2;

        List<Map<String, String>> data = new ArrayList<>(3);
        // 本月日期内的被动收款入账流水数据
        QFilter qFilter = new QFilter("receredtype", "=", "3")
                .and(new QFilter("creditamount", "!=", 0))
                .and(new QFilter("bizdate", ">=", startDate))
                .and(new QFilter("bizdate", "<", endDate))
                .and(new QFilter("accountbank", "not in", BankAcctHelper.getVirtAcctIds()));
        DynamicObject[] intelrecs = BusinessDataServiceHelper.load("bei_intelrec", "id", new QFilter[]{qFilter});
        // Treats a null result as zero rows; with a zero total the percent below is also 0.
        int recEntryCount = intelrecs != null ? intelrecs.length : 0;
        data.add(buildData(ResManager.loadKDString("当月收款入账中心流水总数", "LastMonthReceiptEntryHandler_01", "fi-cas-mservice"), String.valueOf(recEntryCount), "dyskrzzxlszs", true));

        Set<String> receredWays = new HashSet<>(3);
        receredWays.add("rule");
        receredWays.add("automatch");
        receredWays.add("beipay");

        // Adds the restriction to the shared qFilter, so the automatic count is drawn from the
        // same filtered flows as the total; this has to stay after the first load.
        qFilter.and(new QFilter("receredway", "in", receredWays));
        DynamicObject[] autoIntelrecs = BusinessDataServiceHelper.load("bei_intelrec", "id", new QFilter[]{qFilter});
        int autoRecEntryCount = autoIntelrecs != null ? autoIntelrecs.length : 0;
        data.add(buildData(ResManager.loadKDString("当月智能收款流水入账总数", "LastMonthReceiptEntryHandler_02", "fi-cas-mservice"), String.valueOf(autoRecEntryCount), "dyznsklsrzzs", true));

        // Rounds up, e.g. 5 of 8 is 62.5 and is reported as 63. When both counts are 0, it is 0.
        int percent = recEntryCount == 0 ? 0 : (int) ((autoRecEntryCount * 100L + recEntryCount - 1) / recEntryCount);
        // Unlike the two count rows, the ratio row passes false to buildData; the percent was
        // computed in long via 100L to keep large counts from overflowing.
        data.add(buildData(ResManager.loadKDString("当月智能收款流水入账占比", "LastMonthReceiptEntryHandler_03", "fi-cas-mservice"), String.valueOf(percent), "dyznsklsrzzb", false));

        return data;
    }
}
