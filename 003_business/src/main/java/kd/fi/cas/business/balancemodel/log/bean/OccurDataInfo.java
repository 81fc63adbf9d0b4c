package kd.fi.cas.business.balancemodel.log.bean;

import java.util.Date;

/**
 * Movements over a date range with their number of records, for comparing with a balance row.
 */
public class OccurDataInfo extends BillDataInfo {
    private Date startDate;
    private Date endDate;
    private int count;

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
