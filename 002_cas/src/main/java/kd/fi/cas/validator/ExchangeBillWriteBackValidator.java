/*
 * Validates exchange bills that have a source bill type. For each such bill it looks up an enabled
 * cas_writebackconfig entry for this bill's entity, the source entity and this validator's
 * operation. It then calls the configured business service with the bill's id, and turns a text
 * reply, a failed OperationResult or a thrown RuntimeException into a validation error naming the
 * bill number and operation.
 */
package kd.fi.cas.validator;

import java.util.Collections;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.writeback.consts.WriteBackOperateEnum;
import kd.fi.cas.helper.CasHelper;

/**
 * 外币兑换单反写校验：有来源单据的兑换单，按反写服务配置（cas_writebackconfig）把本次操作
 * 交给来源单据的反写服务校验，服务返回的错误即为校验错误。
 */
public class ExchangeBillWriteBackValidator extends AbstractValidator {
    /**
     * The writeback operation this instance checks. It is used in the config filter, passed to the
     * service and named in the error message.
     */
    private final WriteBackOperateEnum operate;

    public ExchangeBillWriteBackValidator(WriteBackOperateEnum operate) {
        this.operate = operate;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            String sourceEntity = bill.getString("sourcebilltype");
            if (CasHelper.isEmpty(sourceEntity)) {
                // A bill without a source type has nothing to write back, so it passes.
                continue;
            }
            // The bill's own entity name is the config's target entity.
            String entity = bill.getDataEntityType().getName();
            QFilter filter = new QFilter("targetentity", "=", entity)
                    .and(new QFilter("sourceentity", "=", sourceEntity))
                    .and(new QFilter("enable", "=", "1"))
                    .and(new QFilter("entry.operation", "=", operate.getValue()));
            DynamicObject config = QueryServiceHelper.queryOne("cas_writebackconfig", "entry.service", filter.toArray());
            if (config == null) {
                // When no enabled config matches, the bill passes unchecked.
                continue;
            }
            String message;
            try {
                message = errorOf(invoke(config.getString("entry.service"), entity, bill));
            } catch (RuntimeException e) {
                // A RuntimeException from the service becomes this bill's error instead of ending
                // the whole validation.
                message = e.getMessage();
            }
            if (!CasHelper.isEmpty(message)) {
                addErrorMessage(data, String.format(ResManager.loadKDString("%1$s：来源单据%2$s校验未通过：%3$s", "ExchangeBillWriteBackValidator_0", "fi-cas-opplugin"),
                        bill.getString("billno"), operate.getName(), message));
            }
        }
    }

    /** The service as "cloud.app.service[.method]" gets the bill entity, its id, the operation and no parameters. */
    private Object invoke(String service, String entity, DynamicObject bill) {
        // The config text is split on literal dots: a.b.c.d gives cloud a, app b, service c and
        // method d, while a.b.c falls back to execute. With fewer than three parts, the index
        // throws ArrayIndexOutOfBoundsException, and validate reports that exception's message.
        String[] parts = service.split("[.]");
        String method = parts.length > 3 && !parts[3].isEmpty() ? parts[3] : "execute";
        return DispatchServiceHelper.invokeBizService(parts[0], parts[1], parts[2], method,
                entity, Collections.singletonList(bill.getLong("id")), operate.getValue(), new HashMap<>(0));
    }

    /** A refusal is a non-empty text or an unsuccessful operation result; anything else passes. */
    private static String errorOf(Object result) {
        if (result instanceof String) {
            // A text reply is returned as it is. validate then treats an empty text as a pass.
            return (String) result;
        }
        if (result instanceof OperationResult && !((OperationResult) result).isSuccess()) {
            OperationResult operationResult = (OperationResult) result;
            // The first detailed error or validation message is preferred. The result's overall
            // message is used only when there are no details.
            return operationResult.getAllErrorOrValidateInfo().isEmpty() ? operationResult.getMessage()
                    : operationResult.getAllErrorOrValidateInfo().get(0).getMessage();
        }
        return null;
    }
}
