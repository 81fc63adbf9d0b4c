package kd.fi.cas.business.balancemodel.calculate;

import java.util.Set;

/**
 * One balance calculation over the stored balances it was given.
 */
public interface ICalculateBalance {

    void calculateData() throws Exception;

    /** The waiting movement log rows that a recalculation makes needless. */
    void setUndoBalanceLogIds(Set<Long> undoBalanceLogIds);
}
