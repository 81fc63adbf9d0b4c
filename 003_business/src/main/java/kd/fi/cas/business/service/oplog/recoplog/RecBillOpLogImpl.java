/*
 * OpLogFactory creates this class with the operation key. doRecOpLog then builds one log object
 * per receipt carrying that key and saves all of them with a single save call.
 */
package kd.fi.cas.business.service.oplog.recoplog;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * One cas_recoplog record per receipt: the operation, the bill, its status and amount after the
 * operation, the user and the time.
 */
public class RecBillOpLogImpl implements IRecBillOpLog {

    private final String opKey;

    public RecBillOpLogImpl(String opKey) {
        this.opKey = opKey;
    }

    @Override
    public void doRecOpLog(DynamicObject[] recBills) {
        DynamicObject[] logs = new DynamicObject[recBills.length];
        for (int i = 0; i < recBills.length; i++) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("cas_recoplog");
            log.set("opkey", opKey);
            log.set("billid", recBills[i].getPkValue());
            log.set("billno", recBills[i].getString("billno"));
            log.set("billstatus", recBills[i].getString("billstatus"));
            // The amount logged is the receipt's actrecamt as it stands when the log is written.
            log.set("amount", recBills[i].getBigDecimal("actrecamt"));
            log.set("operator", RequestContext.get().getCurrUserId());
            // Each log gets its own new Date, so logs written in one call can differ slightly in
            // time.
            log.set("optime", new Date());
            logs[i] = log;
        }
        SaveServiceHelper.save(logs);
    }
}
