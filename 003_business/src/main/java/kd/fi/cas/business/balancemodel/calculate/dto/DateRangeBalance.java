/*
 * Holds a start and an end date and compares by value: equals and hashCode both use the two dates,
 * so two ranges with equal dates are interchangeable as map keys or set members.
 */
package kd.fi.cas.business.balancemodel.calculate.dto;

import java.util.Date;
import java.util.Objects;

/**
 * A date range (one month) that balances are asked for.
 */
public class DateRangeBalance {
    private final Date startDate;
    private final Date endDate;

    public DateRangeBalance(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    /**
     * Either date may be null, and Objects.equals counts two nulls as equal, so two ranges with
     * null ends are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DateRangeBalance)) {
            return false;
        }
        DateRangeBalance other = (DateRangeBalance) o;
        return Objects.equals(startDate, other.startDate) && Objects.equals(endDate, other.endDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(startDate, endDate);
    }
}
