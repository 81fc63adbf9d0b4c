/*
 * Counts last month's passive receipt flows in bei_intelrec and the share of them whose receredway
 * is rule, automatch or beipay, returning three rows: total, automatic count and rounded-up
 * percent. The base filter requires receredtype 3, a nonzero creditamount, a bizdate in last
 * month's range and an accountbank outside BankAcctHelper.getVirtAcctIds. The second query reuses
 * the same filter object with one more condition, so it has to run after the first count is taken.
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

public class LastMonthReceiptEntryProcessHandler implements ICombineDataProcessHandler {
    @Override
    public List<Map<String, String>> combineData() {
        // item1 is the inclusive start and item2 the exclusive end, as the >= and < conditions
        // below show.
        Tuple<Date, Date> lastMonthDateRange = getLastMonthDateRange();
        List<Map<String, String>> data = new ArrayList<>(3);
        // 上月日期内的被动收款入账流水数据
        QFilter qFilter = new QFilter("receredtype", "=", "3")
                .and(new QFilter("creditamount", "!=", 0))
                .and(new QFilter("bizdate", ">=", lastMonthDateRange.item1))
                .and(new QFilter("bizdate", "<", lastMonthDateRange.item2))
                .and(new QFilter("accountbank", "not in", BankAcctHelper.getVirtAcctIds()));
        DynamicObject[] intelrecs = BusinessDataServiceHelper.load("bei_intelrec", "id", new QFilter[]{qFilter});
        // Only the length of the loaded array matters; a null result is read as 0.
        int lastRecEntryCount = intelrecs != null ? intelrecs.length : 0;
        data.add(buildData(ResManager.loadKDString("上月收款入账中心流水总数", "LastMonthReceiptEntryHandler_01", "fi-cas-mservice"), String.valueOf(lastRecEntryCount), "syskrzzxlszs", true));

        Set<String> receredWays = new HashSet<>(3);
        receredWays.add("rule");
        receredWays.add("automatch");
        receredWays.add("beipay");

        // Extends the shared filter in place; moving this line above the first load would make the
        // total equal the automatic count.
        qFilter.and(new QFilter("receredway", "in", receredWays));
        DynamicObject[] autoIntelrecs = BusinessDataServiceHelper.load("bei_intelrec", "id", new QFilter[]{qFilter});
        int autoLastRecEntryCount = autoIntelrecs != null ? autoIntelrecs.length : 0;
        data.add(buildData(ResManager.loadKDString("上月智能收款流水入账总数", "LastMonthReceiptEntryHandler_02", "fi-cas-mservice"), String.valueOf(autoLastRecEntryCount), "syznsklsrzzs", true));

        // Ceiling of the ratio, e.g. 1 of 300 is 0.33 and becomes 1. When both counts are 0, it is 0.
        int percent = lastRecEntryCount == 0 ? 0 : (int) ((autoLastRecEntryCount * 100L + lastRecEntryCount - 1) / lastRecEntryCount);
        // The ratio row passes false as the last buildData argument, unlike the two count rows,
        // which pass true.
        data.add(buildData(ResManager.loadKDString("上月智能收款流水入账占比", "LastMonthReceiptEntryHandler_03", "fi-cas-mservice"), String.valueOf(percent), "syznsklsrzzb", false));

        return data;
    }
}
