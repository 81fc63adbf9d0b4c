// Stand-in for the platform: the results of the validators of one operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ValidateResultCollection {
    private final List<ValidateResult> results = new ArrayList<>();

    public void addValidateError(ValidateResult result) {
        results.add(result);
    }

    /** The results with messages; a non-empty key keeps those of that validator only. */
    public List<ValidateResult> getValidateErrors(String validatorKey) {
        return results.stream()
                .filter(r -> !r.getAllErrorInfo().isEmpty())
                .filter(r -> validatorKey == null || validatorKey.isEmpty() || validatorKey.equals(r.getValidatorKey()))
                .collect(Collectors.toList());
    }

    public List<ValidateResult> getValidateErrors() {
        return getValidateErrors(null);
    }

    public int errorSize() {
        return results.stream().mapToInt(r -> r.getAllErrorInfo().size()).sum();
    }
}
