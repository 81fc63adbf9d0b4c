/*
 * Checks each balance adjustment table before saving. It reports every missing required field on
 * its own, then loads the org's cash-management init record and rejects the table when that record
 * is missing or, for a non-draft save, not yet finished.
 */
package kd.fi.cas.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.cas.helper.SystemStatusCtrolHelper;

/**
 * 余额调节表保存校验：保存时要按组织、银行账户、币别和结束日期重新计算调节表，
 * 这些字段和组织的出纳初始化必须齐备。
 */
public class BalanceAdjustValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Saving as a draft (option billstatus) does not need a finished initialisation, only the
        // init record; any other save needs it finished.
        boolean asDraft = getOption().getVariables().containsKey("billstatus");
        // Each missing field adds its own message, so one table can collect up to four errors.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            DynamicObject org = info.getDynamicObject("org");
            if (org == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("组织不能为空！", "BalanceAdjustValidator_0", "fi-cas-opplugin"));
            }
            if (info.getDynamicObject("bankaccount") == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("银行账户不能为空！", "BalanceAdjustValidator_1", "fi-cas-opplugin"));
            }
            if (info.getDynamicObject("currency") == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("币别不能为空！", "BalanceAdjustValidator_2", "fi-cas-opplugin"));
            }
            if (info.getDate("bizdate") == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("结束日期不能为空！", "BalanceAdjustValidator_3", "fi-cas-opplugin"));
            }
            // Without an org there is no id to load the init record by, so the init check is
            // skipped for that row.
            if (org == null) {
                continue;
            }
            DynamicObject initObj = SystemStatusCtrolHelper.loadCashMgtInit(org.getLong("id"));
            // && binds tighter than ||. A missing init record fails every time; an unfinished one
            // fails only when the save is not a draft. A draft with an unfinished init passes.
            if (initObj == null || !asDraft && !initObj.getBoolean("isfinishinit")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("组织未结束出纳/资金结算初始化，不允许生成余额调节表！", "BalanceAdjustValidator_4", "fi-cas-opplugin"));
            }
        }
    }
}
