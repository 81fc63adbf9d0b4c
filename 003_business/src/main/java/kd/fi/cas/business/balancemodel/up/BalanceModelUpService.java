package kd.fi.cas.business.balancemodel.up;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;
import kd.fi.cas.business.balancemodel.calculate.service.CalculateBalanceServiceService;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;

/**
 * Brings the historic records of one balance type into the balance model: the balances of every
 * org that has such records are built again from them, then the opening balances the
 * recalculation logged (initialisations, resets) are applied.
 */
public class BalanceModelUpService {
    private static final Log logger = LogFactory.getLog(BalanceModelUpService.class);

    public void doUpgrade(String type) throws Exception {
        String entity = BalanceType.CASH.getValue().equals(type) ? "cas_cashjournal"
                : BalanceType.STATE.getValue().equals(type) ? "cas_bankstatement" : "cas_bankjournal";
        Set<Long> orgIds = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "org", null)) {
            orgIds.add(row.getLong("org"));
        }
        CalculateBalanceServiceService service = CalculateBalanceServiceService.getInstance();
        for (Long orgId : orgIds) {
            RequestBalanceParameter param = new RequestBalanceParameter();
            param.setOrgId(orgId);
            param.setType(type);
            service.reCalculate(param);
        }
        logger.info("casBalanceModelLog: balance type " + type + " upgraded for orgs " + orgIds);
        service.doInitOrAntiInit();
    }
}
