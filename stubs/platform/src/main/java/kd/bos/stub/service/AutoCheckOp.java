// Stand-in for the platform: the bank reconciliation application's auto-reconciliation, run as the workbench's autocheck operation.
package kd.bos.stub.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * For each selected workbench row's account and currency: an unchecked bank journal is matched
 * with an unchecked bank statement of the same amount on the opposite side (journal debit with
 * statement credit, journal credit with statement debit; a journal whose sides are equal is left),
 * each record once. Matched records are marked checked and their ids reported as the operation's
 * successes; a row with nothing matched gets an error that says so.
 */
public class AutoCheckOp extends AbstractOperationServicePlugIn {
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        for (DynamicObject row : e.getDataEntities()) {
            DynamicObject account = row.getDynamicObject("accountbank");
            DynamicObject currency = row.getDynamicObject("currency");
            if (account == null || currency == null) {
                continue;
            }
            List<DynamicObject> statements = new ArrayList<>(Arrays.asList(unchecked("cas_bankstatement", account, currency)));
            List<DynamicObject> matched = new ArrayList<>();
            for (DynamicObject journal : unchecked("cas_bankjournal", account, currency)) {
                if (same(journal.getBigDecimal("debitamount"), journal.getBigDecimal("creditamount"))) {
                    continue;
                }
                for (DynamicObject statement : statements) {
                    if (same(journal.getBigDecimal("debitamount"), statement.getBigDecimal("creditamount"))
                            && same(journal.getBigDecimal("creditamount"), statement.getBigDecimal("debitamount"))) {
                        matched.add(journal);
                        matched.add(statement);
                        statements.remove(statement);
                        break;
                    }
                }
            }
            for (DynamicObject record : matched) {
                record.set("ischeck", true);
                SaveServiceHelper.save(new DynamicObject[] {record});
                operationResult.getSuccessPkIds().add(record.getPkValue());
            }
            if (matched.isEmpty()) {
                operationResult.addErrorInfo(new OperateErrorInfo(null, "没有找到可勾对的日记账和对账单。", ErrorLevel.Error, row.getPkValue()));
            }
        }
    }

    private static DynamicObject[] unchecked(String entity, DynamicObject account, DynamicObject currency) {
        return BusinessDataServiceHelper.load(entity, "id,debitamount,creditamount,ischeck", new QFilter[] {
            new QFilter("accountbank", "=", account.getPkValue()), new QFilter("currency", "=", currency.getPkValue()),
            new QFilter("ischeck", "=", "0")});
    }

    /** Equal amounts, counting a missing one as 0. */
    private static boolean same(BigDecimal a, BigDecimal b) {
        return (a == null ? BigDecimal.ZERO : a).compareTo(b == null ? BigDecimal.ZERO : b) == 0;
    }
}
