/*
 * Rejects each bill that has no org or whose org has not finished cash-management initialisation,
 * checking rows one at a time.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.helper.SystemStatusCtrolHelper;

/**
 * 组织出纳初始化校验：单据的组织必须已结束出纳初始化。
 */
public class OrgFinishinitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject org = dataEntity.getDataEntity().getDynamicObject("org");
            if (org == null) {
                // A missing org gets its own message, and the init check needs the org id, so it
                // is skipped.
                addErrorMessage(dataEntity, ResManager.loadKDString("组织不能为空！", "OrgFinishinitValidator_0", "fi-cas-opplugin"));
            } else if (!SystemStatusCtrolHelper.isInitEnable(org.getLong("id"))) {
                // The not-initialised message comes from the helper and is built from the org's
                // name.
                addErrorMessage(dataEntity, SystemStatusCtrolHelper.getNotInitMsg(org.getString("name")));
            }
        }
    }
}
