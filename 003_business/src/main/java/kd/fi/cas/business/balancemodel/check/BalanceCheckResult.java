package kd.fi.cas.business.balancemodel.check;

import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;

/**
 * Whether the stored balances agree with the records, and the request that recalculates the
 * accounts that do not.
 */
public class BalanceCheckResult {
    private boolean checkOk = true;
    private RequestBalanceParameter reCalObj;

    public boolean isCheckOk() {
        return checkOk;
    }

    public void setCheckOk(boolean checkOk) {
        this.checkOk = checkOk;
    }

    public RequestBalanceParameter getReCalObj() {
        return reCalObj;
    }

    public void setReCalObj(RequestBalanceParameter reCalObj) {
        this.reCalObj = reCalObj;
    }
}
