/*
 * Pins the behaviour of the DateUtils helpers used for balance end dates, day and month bounds,
 * day shifts and picking a period start. Every expected value is built by at() with the full
 * date-time pattern, so each assertion also checks the time of day.
 */
package kd.fi.cas.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import kd.bos.exception.KDBizException;

public class DateUtilsTest {

    /**
     * Parses with seconds, so expected dates carry exact times rather than midnight only.
     */
    private static Date at(String text) {
        return DateUtils.stringToDate(text, "yyyy-MM-dd HH:mm:ss");
    }

    @Test
    public void balanceEndDateIsCappedAtYesterday() {
        Date now = at("2026-03-01 10:15:00");
        Date earlier = at("2026-02-27 00:00:00");
        // A date before today is handed back as the same instance, not a copy.
        assertSame(earlier, DateUtils.getBeforeDate(earlier, now));
        // Today, a later day or null all become yesterday at midnight: with now at 2026-03-01
        // 10:15, each of them gives 2026-02-28 00:00:00.
        assertEquals(at("2026-02-28 00:00:00"), DateUtils.getBeforeDate(at("2026-03-01 00:00:00"), now));
        assertEquals(at("2026-02-28 00:00:00"), DateUtils.getBeforeDate(at("2026-03-05 00:00:00"), now));
        assertEquals(at("2026-02-28 00:00:00"), DateUtils.getBeforeDate(null, now));
        // the page cache's date-time text also parses with the date-only pattern
        assertEquals(at("2026-02-27 00:00:00"), DateUtils.stringToDate("2026-02-27 00:00:00", "yyyy-MM-dd"));
        try {
            // A text that does not fit the pattern throws KDBizException, and its message carries
            // the rejected text.
            DateUtils.stringToDate("27.02.2026", "yyyy-MM-dd");
            fail();
        } catch (KDBizException expected) {
            assertTrue(expected.getMessage().contains("27.02.2026"));
        }
    }

    @Test
    public void dayBoundsAndDayShifts() {
        Date d = at("2024-01-31 15:30:00");
        // true gives the day's start at 00:00:00, and false gives its end at 23:59:59.
        assertEquals(at("2024-01-31 00:00:00"), DateUtils.getDataFormat(d, true));
        assertEquals(at("2024-01-31 23:59:59"), DateUtils.getDataFormat(d, false));
        assertEquals(at("2024-01-31 00:00:00"), DateUtils.truncateDate(d));
        assertEquals(at("2024-02-01 15:30:00"), DateUtils.getNextDay(d, 1));
        // Shifting back 180 days from 2024-01-31 keeps the time of day and lands on 2023-08-04.
        assertEquals(at("2023-08-04 15:30:00"), DateUtils.getLastDay(d, 180));
        assertTrue(DateUtils.isSameDay(d, at("2024-01-31 00:00:00")));
        assertFalse(DateUtils.isSameDay(d, at("2024-02-01 00:00:00")));
        assertFalse(DateUtils.isSameDay(null, d));
        // hh is the 12-hour field, so 15:30 is written as 03.
        assertEquals("20240131033000", DateUtils.formatString(d, "yyyyMMddhhmmss"));
        assertEquals(2024, DateUtils.getYear(d));
        // The month is 1-based, so January gives 1.
        assertEquals(1, DateUtils.getMonth(d));
        assertEquals(31, DateUtils.getDay(d));
    }

    @Test
    public void monthBoundsAndLatestEarlierStart() {
        assertEquals(at("2024-02-01 00:00:00"), DateUtils.getMinMonthDate(at("2024-02-17 08:00:00")));
        // 2024 is a leap year, so the month's last day is the 29th, at midnight.
        assertEquals(at("2024-02-29 00:00:00"), DateUtils.getMaxMonthDate(at("2024-02-17 08:00:00")));
        Set<Date> starts = new HashSet<>();
        starts.add(at("2024-01-01 00:00:00"));
        starts.add(at("2024-03-01 00:00:00"));
        starts.add(at("2024-05-01 00:00:00"));
        // preDate picks the latest start not after the date: of Jan, Mar and May, April 1 gives
        // March 1.
        assertEquals(at("2024-03-01 00:00:00"), DateUtils.preDate(starts, at("2024-04-01 00:00:00")));
        Date first = at("2024-01-01 00:00:00");
        starts.add(first);
        // The set already holds an equal Date, so add keeps the earlier instance; assertSame
        // passing shows that preDate returns the argument itself when it equals a start.
        assertSame(first, DateUtils.preDate(starts, first));
    }
}
