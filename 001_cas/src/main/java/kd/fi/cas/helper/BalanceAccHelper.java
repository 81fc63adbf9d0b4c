/*
 * Queries an organization's closing-period record in cas_rec_edc, selecting its id and recperiod.
 * It can test whether a record exists, fetch the record for one organization, or fetch records for
 * several organizations at once.
 */
package kd.fi.cas.helper;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.util.EmptyUtil;

public class BalanceAccHelper {

    /**
     * Only static helpers are offered, so the class cannot be instantiated.
     */
    private BalanceAccHelper(){}

    public static Boolean isStartBalanceAcc(Long orgId){
        //校验组织是否已存在结账期间记录
        QFilter orgFilter = new QFilter("org", "=", orgId);
        DynamicObject recEdc = BusinessDataServiceHelper.loadSingle("cas_rec_edc", "id, recperiod", new QFilter[]{orgFilter});
        if(EmptyUtil.isEmpty(recEdc)){
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    public static DynamicObject balanceAcc(Long orgId) {
       //查询组织的结账期间记录
        QFilter[] qFilters = new QFilter[]{new QFilter("org", "=", orgId)};
        return BusinessDataServiceHelper.loadSingle("cas_rec_edc", "id, recperiod", qFilters);
    }

    public static DynamicObject[] balanceAccByOrgIds(Set<Long> orgIds){
        QFilter orgFilter = new QFilter("org", "in", orgIds);
        // Also selects org so that callers can tell which organization each returned record
        // belongs to.
        return BusinessDataServiceHelper.load("cas_rec_edc", "id, org, recperiod", new QFilter[]{orgFilter});
    }

}
