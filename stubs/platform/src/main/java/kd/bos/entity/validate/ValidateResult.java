// Stand-in for the platform: the messages one validator gave.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResult {
    private final String validatorKey;
    private final List<OperateErrorInfo> errors = new ArrayList<>();
    private boolean success = true;

    public ValidateResult(String validatorKey) {
        this.validatorKey = validatorKey;
    }

    public String getValidatorKey() {
        return validatorKey;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return errors;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        errors.add(info);
    }

    public boolean isSuccess() {
        return success && errors.stream().allMatch(e -> e.getLevel() == ErrorLevel.Warning);
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return errors.stream().map(OperateErrorInfo::getMessage).collect(Collectors.joining("\n"));
    }
}
