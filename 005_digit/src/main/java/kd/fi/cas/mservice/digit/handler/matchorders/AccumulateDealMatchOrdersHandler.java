/*
 * Collects the payment and receipt match-entry statistics of this month and last month into one
 * list. The four statistic handlers are held in a static list shared by all calls; handle
 * concatenates their combineData rows in that fixed order: this month pay, this month receipt,
 * last month pay, last month receipt.
 */
package kd.fi.cas.mservice.digit.handler.matchorders;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.fi.cas.mservice.digit.ICombineDataProcessHandler;
import kd.fi.cas.mservice.digit.IDigitEmployeeSkillHandler;

/**
 * 配单机器人：当月与上月的付款、收款配单入账统计
 */
public class AccumulateDealMatchOrdersHandler implements IDigitEmployeeSkillHandler {

    private static final List<ICombineDataProcessHandler> HANDLERS = Arrays.asList(
            new ThisMonthMatchOrdersPayEntryProcessHandler(),
            new ThisMonthMatchOrdersReceiptEntryProcessHandler(),
            new LastMonthMatchOrdersPayEntryProcessHandler(),
            new LastMonthMatchOrdersReceiptEntryProcessHandler());

    @Override
    public List<Map<String, String>> handle() {
        List<Map<String, String>> rows = new ArrayList<>();
        for (ICombineDataProcessHandler handler : HANDLERS) {
            rows.addAll(handler.combineData());
        }
        return rows;
    }
}
