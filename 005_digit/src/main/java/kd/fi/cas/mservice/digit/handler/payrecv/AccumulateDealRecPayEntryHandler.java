/*
 * Builds the rows of the receipt and payment skill: handle asks each of the four combine handlers
 * below for its rows and appends them, in list order, to one new list per call.
 */
package kd.fi.cas.mservice.digit.handler.payrecv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.fi.cas.mservice.digit.ICombineDataProcessHandler;
import kd.fi.cas.mservice.digit.IDigitEmployeeSkillHandler;

/**
 * 智能收付：当月与上月的付款、收款流水入账统计
 */
public class AccumulateDealRecPayEntryHandler implements IDigitEmployeeSkillHandler {

    /**
     * One shared, fixed-size list for every call; its order is the order of the rows returned.
     */
    private static final List<ICombineDataProcessHandler> HANDLERS = Arrays.asList(
            new ThisMonthPayEntryProcessHandler(),
            new ThisMonthReceiptEntryProcessHandler(),
            new LastMonthPayEntryProcessHandler(),
            new LastMonthReceiptEntryProcessHandler());

    @Override
    public List<Map<String, String>> handle() {
        List<Map<String, String>> rows = new ArrayList<>();
        for (ICombineDataProcessHandler handler : HANDLERS) {
            rows.addAll(handler.combineData());
        }
        return rows;
    }
}
