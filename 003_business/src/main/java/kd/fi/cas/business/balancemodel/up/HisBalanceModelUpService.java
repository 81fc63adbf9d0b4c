/*
 * Upgrades the balance model for three fixed types in order (cash, journal, then state) and
 * reports the outcome as a JSON-serialised RpcResult.
 */
package kd.fi.cas.business.balancemodel.up;

import com.alibaba.fastjson.JSON;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.dao.RpcResult;
import kd.fi.cas.enums.RpcResultStatusCode;

public class HisBalanceModelUpService {
    private static Log logger = LogFactory.getLog(HisBalanceModelUpService.class);
    private static final String TYPE_CASH = "1";
    private static final String TYPE_JOURNAL = "2";
    private static final String TYPE_STATE = "3";

    /**
     * All three calls share one try block, so a failure in the journal upgrade also skips the
     * state upgrade. The error status and the exception message are then returned instead of being
     * thrown.
     */
    public String upgradeBalance() {
        RpcResult recResult = new RpcResult();
        try{
            BalanceModelUpService balanceModelUpService=new BalanceModelUpService();
            balanceModelUpService.doUpgrade(TYPE_CASH);
            balanceModelUpService.doUpgrade(TYPE_JOURNAL);
            balanceModelUpService.doUpgrade(TYPE_STATE);
        }catch(Exception  e){
            recResult.setStatusCode(RpcResultStatusCode.ERROR);
            recResult.setMessage(e.getMessage());
            logger.error(e);
        }
        return JSON.toJSONString(recResult);
    }
}
