/*
 * Turns the selected bank-account entities into cas_checkresult records and runs the "balance"
 * operation on them, inside the operation's transaction. beginOperationTransaction goes through
 * the entities and rejects any that isCreateAdjustBalance refuses or whose id appears in the
 * bStatus or cStatus option text. Each rejection is recorded as a fatal error through addErrorInfo
 * on the shared operationResult. Every accepted entity yields one check result, built from its
 * org, account, currency and bizdateend, with an end date parsed from the endDate option. The
 * operation then continues with only the accepted entities.
 */
package kd.fi.cas.opplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.helper.OperateServiceHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.validator.BankVcAdjustValidator;

public class BankVcAdjustOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("accountbank");
        fieldKeys.add("currency");
        fieldKeys.add("bizdateend");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new BankVcAdjustValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // One endDate value is shared by the whole batch and is parsed later with the pattern
        // "yyyy-MM-dd HH:mm:ss", so every check result gets the same enddate.
        String endDate = this.getOption().getVariableValue("endDate", null);
        DynamicObject[] dataEntities = e.getDataEntities();
        // checkResults and succBankVcs only grow together in the accept branch, so position i in
        // both lists refers to the same entity.
        List<DynamicObject> checkResults = new ArrayList<>(dataEntities.length);
        List<DynamicObject> succBankVcs = new ArrayList<>(dataEntities.length);
        Map<String, String> variables = this.getOption().getVariables();
        String bStatusIds = variables.get("bStatus");
        String cStatusIds = variables.get("cStatus");
        String msg = "";
        for (DynamicObject bankVc : dataEntities) {
            String bankVcId = bankVc.getString("id");
            // isCreateAdjustBalance has already recorded its own fatal error, so the entity is
            // simply skipped here.
            if (!isCreateAdjustBalance(bankVc)) {
                continue;
            }
            // An entity whose id is listed in the bStatus option text already has a submitted
            // reconciliation for the day, so it gets a fatal error and is left out of the
            // operation.
            if (("," + bStatusIds + ",").contains("," + bankVcId + ",")) {
                msg = ResManager.loadKDString(String.format("%1$s(%2$s)：生成失败，系统中当日余额调节表已提交，不允许再次生成!", bankVc.getDynamicObject("accountbank").getString("number"), bankVc.getDynamicObject("currency").getString("name")), "BankVcAdjustOp_0", "fi-cas-opplugin",
                        new Object[0]);
                addErrorInfo(msg,bankVcId);
            } else if (("," + cStatusIds + ",").contains("," + bankVcId + ",")) {
                msg = ResManager.loadKDString(String.format("%1$s(%2$s)：生成失败，系统中当日余额调节表已审批，不允许再次生成!", bankVc.getDynamicObject("accountbank").getString("number"), bankVc.getDynamicObject("currency").getString("name")), "BankVcAdjustOp_1", "fi-cas-opplugin",
                        new Object[0]);
                addErrorInfo(msg,bankVcId);
            } else {
                // Copies the entity's org, account, currency and bizdateend onto a new check
                // result, which is saved only through the "balance" operation below.
                DynamicObject checkResult = BusinessDataServiceHelper.newDynamicObject("cas_checkresult");
                checkResult.set("org", bankVc.get("org"));
                checkResult.set("accountbank", bankVc.get("accountbank"));
                checkResult.set("currency", bankVc.get("currency"));
                checkResult.set("enddate", DateUtils.stringToDate(endDate, "yyyy-MM-dd HH:mm:ss"));
                checkResult.set("bizdateend", bankVc.get("bizdateend"));
                checkResults.add(checkResult);
                succBankVcs.add(bankVc);
            }
        }
        // From here on the operation carries only the entities collected in succBankVcs, so
        // rejected ones are not processed further.
        e.setDataEntities(succBankVcs.toArray(new DynamicObject[0]));
        // Runs even when every entity was rejected, in which case it receives an empty array.
        OperateServiceHelper.execOperate("balance", "cas_checkresult", checkResults.toArray(new DynamicObject[0]), OperateOption.create());
    }
    /**
     * A single call marks the whole operation result as failed, even while other entities in the
     * same batch go on. The error is keyed by the entity's primary key at FatalError level.
     */
    private void addErrorInfo(String msg, Object pkValue) {
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        operateErrorInfo.setMessage(msg);
        this.operationResult.setSuccess(false);
        operateErrorInfo.setLevel(ErrorLevel.FatalError);
        operateErrorInfo.setPkValue(pkValue);
        this.operationResult.addErrorInfo(operateErrorInfo);
    }
    /**
     * Records a fatal error when the entity's org has no cas_rec_edc record, or when bizdateend
     * falls before the first day of that record's recperiod, and then returns false.
     */
    private boolean isCreateAdjustBalance(DynamicObject bankVc) {
        String bankVcId = bankVc.getString("id");
        DynamicObject org = bankVc.getDynamicObject("org");
        // Looks up the reconciliation setup by the entity's org primary key, and only its id and
        // recperiod are loaded.
        QFilter filterRecEdc = new QFilter("org", "=", org.getPkValue());
        DynamicObject recEdc = BusinessDataServiceHelper.loadSingle("cas_rec_edc", "id, recperiod", new QFilter[]{filterRecEdc});
        if (EmptyUtil.isEmpty(recEdc)) {
            String msg = ResManager.loadKDString(String.format("%1$s(%2$s):所选资金组织未启用对账，无需生成余额调节表!", bankVc.getDynamicObject("accountbank").getString("number"), bankVc.getDynamicObject("currency").getString("name")), "BankVcAdjustOp_3", "fi-cas-opplugin",
                    new Object[0]);
            addErrorInfo(msg,bankVcId);
            return false;
        }
        Date dateEnd = bankVc.getDate("bizdateend");
        DynamicObject startPeriod = recEdc.getDynamicObject("recperiod");
        Date startPeriodBegin = startPeriod.getDate("begindate");
        // The comparison is strict, so a bizdateend that equals the period's begindate passes.
        if (dateEnd.compareTo(startPeriodBegin)<0) {
            String msg = ResManager.loadKDString(String.format("%1$s(%2$s):所选资金组织当前结束日期小于启用对账期间第一日，无需生成余额调节表!", bankVc.getDynamicObject("accountbank").getString("number"), bankVc.getDynamicObject("currency").getString("name")), "BankVcAdjustOp_4", "fi-cas-opplugin",
                    new Object[0]);
            addErrorInfo(msg,bankVcId);
            return false;
        }
        return true;
    }
 
}
