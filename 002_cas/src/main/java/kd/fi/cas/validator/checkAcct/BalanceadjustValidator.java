/*
 * Checks a balance adjustment table before it is generated. Organization, bank account, currency
 * and end date must all be filled, and the organization must have finished its cashier and fund
 * settlement initialization. Each missing field adds its own message, so one bill can collect
 * several.
 */
package kd.fi.cas.validator.checkAcct;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.fi.cas.helper.SystemStatusCtrolHelper;

public class BalanceadjustValidator extends AbstractValidator {

    @Override
    public void validate() throws KDBizException {
        for(ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject info = dataEntity.getDataEntity();
            DynamicObject org = info.getDynamicObject("org");
            DynamicObject accountBank = info.getDynamicObject("accountbank");
            DynamicObject currency = info.getDynamicObject("currency");
            Date endDate = info.getDate("enddate");
            // 银行账户不能为空
            if(accountBank == null){
                addMessage(dataEntity, ResManager.loadKDString("银行账户不能为空！", "BalanceadjustValidator_1", "fi-cas-business"));
            }
            // 币别不能为空
            if(currency == null){
                addMessage(dataEntity, ResManager.loadKDString("币别不能为空！", "BalanceadjustValidator_2", "fi-cas-business"));
            }
            // 结束日期不能为空
            if(endDate == null){
                addMessage(dataEntity, ResManager.loadKDString("结束日期不能为空！", "BalanceadjustValidator_3", "fi-cas-business"));
            }
            // Stays null when org is missing, so a bill without an org also gets the
            // initialization message below.
            DynamicObject initObj = null;
            if(org == null){
                // 组织不能为空
                addMessage(dataEntity, ResManager.loadKDString("组织不能为空！", "BalanceadjustValidator_0", "fi-cas-business"));
            }else {
                initObj = SystemStatusCtrolHelper.loadCashMgtInit(org.getLong("id"));
            }
            // Refuses when no initialization record is found for the org or its isfinishinit flag
            // is false.
            if(initObj == null || !initObj.getBoolean("isfinishinit")){
                addMessage(dataEntity, ResManager.loadKDString("组织未结束出纳/资金结算初始化，不允许生成余额调节表！", "BalanceadjustValidator_5", "fi-cas-business"));
            }
        }
    }
}
