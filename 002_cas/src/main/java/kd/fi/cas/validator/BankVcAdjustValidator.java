/*
 * Checks each bank reconciliation row that is about to generate a balance adjustment table. Rows
 * missing org, account, currency or cutoff date, or with no end date chosen, are rejected. The end
 * date comes from the option variable endDate. Complete rows are matched against existing
 * cas_balanceadjust tables on that day, and the ids of rows with submitted or audited tables are
 * collected across all rows and written back into the options.
 */
package kd.fi.cas.validator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.BillStatusEnum;
import kd.fi.cas.util.DateUtils;

/**
 * 银行对账生成余额调节表校验：账户、币别、组织和截止日期必须齐备；
 * 并把当日已有已提交、已审核余额调节表的行记在选项 bStatus、cStatus 中，交给操作插件拒绝。
 */
public class BankVcAdjustValidator extends AbstractValidator {

    @Override
    public void validate() {
        // A single end date applies to every row of the batch.
        Date endDate = DateUtils.stringToDate(getOption().getVariableValue("endDate", null), "yyyy-MM-dd HH:mm:ss");
        // These lists collect ids across the whole batch and are stored only once, after the loop.
        List<String> submitted = new ArrayList<>();
        List<String> audited = new ArrayList<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bankVc = dataEntity.getDataEntity();
            DynamicObject org = bankVc.getDynamicObject("org");
            DynamicObject accountBank = bankVc.getDynamicObject("accountbank");
            DynamicObject currency = bankVc.getDynamicObject("currency");
            if (org == null || accountBank == null || currency == null || bankVc.getDate("bizdateend") == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("组织、银行账户、币别和对账截止日期不能为空，不能生成余额调节表！", "BankVcAdjustValidator_0", "fi-cas-opplugin"));
                continue;
            }
            // Because the date is shared, a missing one puts the same error on every complete row.
            if (endDate == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请选择余额调节表的结束日期！", "BankVcAdjustValidator_1", "fi-cas-opplugin"));
                continue;
            }
            // The tables of this account and currency dated on the end date: one submitted or
            // audited there may not be generated over.
            QFilter filter = new QFilter("org", "=", org.getPkValue())
                    .and(new QFilter("bankaccount", "=", accountBank.getPkValue()))
                    .and(new QFilter("currency", "=", currency.getPkValue()))
                    .and(new QFilter("bizdate", ">=", DateUtils.getDataFormat(endDate, true)))
                    .and(new QFilter("bizdate", "<=", DateUtils.getDataFormat(endDate, false)));
            for (DynamicObject balance : QueryServiceHelper.query("cas_balanceadjust", "id,billstatus", new QFilter[]{filter})) {
                String status = balance.getString("billstatus");
                if (BillStatusEnum.SUBMIT.getValue().equals(status)) {
                    // A row id is added once per matching table. Tables with statuses other than
                    // submitted or audited are ignored.
                    submitted.add(bankVc.getString("id"));
                } else if (BillStatusEnum.AUDIT.getValue().equals(status)) {
                    audited.add(bankVc.getString("id"));
                }
            }
        }
        // Ids are stored comma-joined, and as an empty string when no row matched.
        getOption().setVariableValue("bStatus", String.join(",", submitted));
        getOption().setVariableValue("cStatus", String.join(",", audited));
    }
}
