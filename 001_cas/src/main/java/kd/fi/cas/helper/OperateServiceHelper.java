/*
 * Each execOperate overload passes the bills or their ids to the platform's
 * OperationServiceHelper.executeOperate and then hands the result to check. When throwError is
 * true and the operation failed, check raises a KDBizException whose text comes from
 * decodeErrorMsg. The two-argument-shorter forms pass true and the WithoutThrow forms pass false,
 * so all of them end in the same two methods.
 */
package kd.fi.cas.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Runs operations on bills through the platform. The plain forms raise the operation's error
 * messages when it fails; the WithoutThrow forms hand back the result.
 */
public class OperateServiceHelper {

    private OperateServiceHelper() {
    }

    public static OperationResult execOperate(String operateKey, String entity, DynamicObject[] bills, OperateOption option) {
        // Omitting throwError means a failure is raised, never returned.
        return execOperate(operateKey, entity, bills, option, true);
    }

    public static OperationResult execOperate(String operateKey, String entity, Object[] ids, OperateOption option) {
        return execOperate(operateKey, entity, ids, option, true);
    }

    /**
     * throwError false hands back a failed result instead of raising its messages.
     */
    public static OperationResult execOperate(String operateKey, String entity, DynamicObject[] bills, OperateOption option, boolean throwError) {
        OperationResult result = OperationServiceHelper.executeOperate(operateKey, entity, bills, option);
        return check(result, throwError);
    }

    public static OperationResult execOperate(String operateKey, String entity, Object[] ids, OperateOption option, boolean throwError) {
        OperationResult result = OperationServiceHelper.executeOperate(operateKey, entity, ids, option);
        return check(result, throwError);
    }

    public static OperationResult execOperateWithoutThrow(String operateKey, String entity, DynamicObject[] bills, OperateOption option) {
        return execOperate(operateKey, entity, bills, option, false);
    }

    public static OperationResult execOperateWithoutThrow(String operateKey, String entity, Object[] ids, OperateOption option) {
        return execOperate(operateKey, entity, ids, option, false);
    }

    /**
     * The error messages of a failed operation, each once, joined by line breaks; empty when it
     * succeeded.
     */
    public static String decodeErrorMsg(OperationResult result) {
        // A null result is treated like a successful one and yields the empty text.
        if (result == null || result.isSuccess()) {
            return "";
        }
        // Insertion order is kept and repeats are dropped, so infos with messages "A", "B", "A"
        // give "A\nB".
        Set<String> messages = new LinkedHashSet<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            // Infos with an empty message add nothing, so a failure reported only through empty
            // infos falls through to the fallback below.
            if (CasHelper.isNotEmpty(info.getMessage())) {
                messages.add(info.getMessage());
            }
        }
        // The result's own message is used only when no info gave any text, so it never appears
        // beside the detailed messages.
        if (messages.isEmpty() && CasHelper.isNotEmpty(result.getMessage())) {
            messages.add(result.getMessage());
        }
        return String.join("\n", messages);
    }

    private static OperationResult check(OperationResult result, boolean throwError) {
        if (throwError && !result.isSuccess()) {
            throw new KDBizException(decodeErrorMsg(result));
        }
        // The same result object comes back, successful or not, when nothing is raised.
        return result;
    }
}
