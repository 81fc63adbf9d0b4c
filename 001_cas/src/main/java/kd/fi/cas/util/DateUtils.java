package kd.fi.cas.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * Date arithmetic of the cash plug-ins. Days are calendar days in the default time zone.
 */
public class DateUtils {

    private DateUtils() {
    }

    public static String formatString(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * Parses text by the pattern; trailing text past the pattern is ignored, so a date-time text
     * parses with "yyyy-MM-dd". Blank text gives null.
     */
    public static Date stringToDate(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(text.trim());
        } catch (ParseException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("日期%1$s不符合格式%2$s", "DateUtils_0", "fi-cas-common"), text, pattern));
        }
    }

    /** Today at 00:00:00. */
    public static Date getCurrentDate() {
        return truncateDate(new Date());
    }

    /** The same moment's day at 00:00:00.000. */
    public static Date truncateDate(Date date) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * The day of the date at its start (00:00:00) or, with startOfDay false, at its end
     * (23:59:59).
     */
    public static Date getDataFormat(Date date, boolean startOfDay) {
        if (date == null) {
            return null;
        }
        Date day = truncateDate(date);
        if (startOfDay) {
            return day;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(day);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        return cal.getTime();
    }

    /**
     * The end date a balance is read at: the given date while it lies before today's day, else
     * (also when none is given) yesterday at 00:00:00, since today's balances are not final.
     */
    public static Date getBeforeDate(Date endDate, Date now) {
        Date today = truncateDate(now);
        if (endDate != null && endDate.before(today)) {
            return endDate;
        }
        return getLastDay(today, 1);
    }

    /** The date moved the given number of days back, time of day kept. */
    public static Date getLastDay(Date date, int days) {
        return getNextDay(date, -days);
    }

    /** The date moved the given number of days on, time of day kept. */
    public static Date getNextDay(Date date, int days) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, days);
        return cal.getTime();
    }

    /** The first day of the date's month at 00:00:00. */
    public static Date getMinMonthDate(Date date) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(truncateDate(date));
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return cal.getTime();
    }

    /** The last day of the date's month at 00:00:00. */
    public static Date getMaxMonthDate(Date date) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(truncateDate(date));
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        return cal.getTime();
    }

    /**
     * The latest of the dates that lies before the given date; the date itself when none does.
     */
    public static Date preDate(Set<Date> dates, Date date) {
        Date result = null;
        if (dates != null) {
            for (Date d : dates) {
                if (d != null && d.before(date) && (result == null || d.after(result))) {
                    result = d;
                }
            }
        }
        return result == null ? date : result;
    }

    /** True when both dates fall on the same calendar day; false if either is null. */
    public static boolean isSameDay(Date a, Date b) {
        if (a == null || b == null) {
            return false;
        }
        return truncateDate(a).equals(truncateDate(b));
    }

    public static int getYear(Date date) {
        return field(date, Calendar.YEAR);
    }

    /** The month, 1 to 12. */
    public static int getMonth(Date date) {
        return field(date, Calendar.MONTH) + 1;
    }

    /** The day of the month. */
    public static int getDay(Date date) {
        return field(date, Calendar.DAY_OF_MONTH);
    }

    private static int field(Date date, int field) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(field);
    }
}
