package kd.fi.cas.mservice.digit;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;

/**
 * One statistic of a skill: builds its rows of label, value, code and whether the value is a count.
 */
public interface ICombineDataProcessHandler {

    List<Map<String, String>> combineData();

    /**
     * Half-open range of the current month: item1 its first day at 00:00 (inclusive), item2 the
     * first day of next month at 00:00 (exclusive).
     */
    default Tuple<Date, Date> getThisMonthDateRange() {
        Calendar start = Calendar.getInstance();
        start.set(Calendar.DAY_OF_MONTH, 1);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.MONTH, 1);
        return new Tuple<>(start.getTime(), end.getTime());
    }

    /**
     * Half-open range of the previous month: item1 its first day at 00:00 (inclusive), item2 the
     * first day of the current month at 00:00 (exclusive).
     */
    default Tuple<Date, Date> getLastMonthDateRange() {
        Date thisMonthStart = getThisMonthDateRange().item1;
        Calendar start = Calendar.getInstance();
        start.setTime(thisMonthStart);
        start.add(Calendar.MONTH, -1);
        return new Tuple<>(start.getTime(), thisMonthStart);
    }

    /**
     * One row; isCount is true for a count and false for a percentage.
     */
    default Map<String, String> buildData(String name, String value, String code, boolean isCount) {
        Map<String, String> row = new HashMap<>(4);
        row.put("name", name);
        row.put("value", value);
        row.put("code", code);
        row.put("count", String.valueOf(isCount));
        return row;
    }
}
