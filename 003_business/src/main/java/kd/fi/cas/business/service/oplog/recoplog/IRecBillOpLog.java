package kd.fi.cas.business.service.oplog.recoplog;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Writes the operation log of receipts.
 */
public interface IRecBillOpLog {

    void doRecOpLog(DynamicObject[] recBills);
}
