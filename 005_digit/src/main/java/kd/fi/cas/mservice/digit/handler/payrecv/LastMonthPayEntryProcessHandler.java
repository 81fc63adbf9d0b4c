/*
 * Counts last month's passive payment flows in bei_intelpay, and how many of them have receredway
 * rule, automatch or beipay. It returns both counts and a rounded-up percentage as three buildData
 * rows. The base filter keeps flows with receredtype 3, a nonzero debitamount, a bizdate inside
 * the range, and an accountbank not among BankAcctHelper.getVirtAcctIds. Both loads fetch only id,
 * since only the array lengths are used.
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
 * 【出纳场景】上月付款流水入账占比
 *
 */
public class LastMonthPayEntryProcessHandler implements ICombineDataProcessHandler {

    @Override
    public List<Map<String, String>> combineData() {
        // The range is applied half-open: bizdate on or after item1 and strictly before item2, so
        // a flow dated exactly at item2 is left out.
        Tuple<Date, Date> lastMonthDateRange = getLastMonthDateRange();
        Date startDate = lastMonthDateRange.item1;
        Date endDate = lastMonthDateRange.item2;

        List<Map<String, String>> data = new ArrayList<>(3);
        // 上月日期内的被动付款入账流水数据
        QFilter qFilter = new QFilter("receredtype", "=", "3")
                .and(new QFilter("debitamount", "!=", 0))
                .and(new QFilter("bizdate", ">=", startDate))
                .and(new QFilter("bizdate", "<", endDate))
                .and(new QFilter("accountbank", "not in", BankAcctHelper.getVirtAcctIds()));

        DynamicObject[] intelpays = BusinessDataServiceHelper.load("bei_intelpay", "id", new QFilter[]{qFilter});
        // A null array from load counts as 0 rows, which later makes the percent 0 instead of
        // dividing by zero.
        int lastPayEntryCount = intelpays != null ? intelpays.length : 0;
        data.add(buildData(ResManager.loadKDString("上月被动付款入账流水总数", "LastMonthReceiptEntryHandler_01", "fi-cas-mservice"), String.valueOf(lastPayEntryCount), "sybdfkrzlszs", true));

        Set<String> receredWays = new HashSet<>(3);
        receredWays.add("rule");
        receredWays.add("automatch");
        receredWays.add("beipay");

        // The next load passes qFilter itself after this and call, so the automatic count is taken
        // under every earlier condition plus the receredway set.
        qFilter.and(new QFilter("receredway", "in", receredWays));
        DynamicObject[] autoIntelpays = BusinessDataServiceHelper.load("bei_intelpay", "id", new QFilter[]{qFilter});
        int autoLastPayEntryCount = autoIntelpays != null ? autoIntelpays.length : 0;
        data.add(buildData(ResManager.loadKDString("上月智能付款流水入账总数", "LastMonthReceiptEntryHandler_02", "fi-cas-mservice"), String.valueOf(autoLastPayEntryCount), "syznfklsrzzs", true));

        // Rounds up, e.g. 7 of 9 is 77.8 and is reported as 78. When both counts are 0, it is 0.
        int percent = lastPayEntryCount == 0 ? 0 : (int) ((autoLastPayEntryCount * 100L + lastPayEntryCount - 1) / lastPayEntryCount);
        // The percent uses 100L, so the product is computed in long and a large count cannot
        // overflow int before the division.
        data.add(buildData(ResManager.loadKDString("上月智能付款流水入账占比", "LastMonthReceiptEntryHandler_03", "fi-cas-mservice"), String.valueOf(percent), "syznfklsrzzb", false));

        return data;
    }


}
