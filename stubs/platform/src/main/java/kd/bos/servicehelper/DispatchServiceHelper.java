// Stand-in for the platform: calls into other applications' services; each call is printed.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.stub.service.BalanceModelService;
import kd.bos.stub.service.GLPayBillWriteBackService;
import kd.bos.stub.service.LockDraftService;

/**
 * The draft lock service has a working replacement (a ledger of locked amounts per draft), and so
 * have the payment request bill's write-back check and the balance model's running balances. The
 * others answer as an application with nothing to do would, in the shape the caller reads.
 */
public class DispatchServiceHelper {
    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... paras) {
        return dispatch(cloudId + "." + appId + "." + serviceName, methodName, paras);
    }

    public static Object invokeService(String factoryQualifiedPrefix, String appId, String serviceName, String methodName, Object... paras) {
        return dispatch(factoryQualifiedPrefix + "." + appId + "." + serviceName, methodName, paras);
    }

    private static Object dispatch(String service, String method, Object[] paras) {
        Object[] args = paras == null ? new Object[0] : paras;
        Object result = answer(service + "." + method, args);
        System.out.println("service call: " + service + "." + method + Arrays.deepToString(args) + " -> " + JSON.toJSONString(result));
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Object answer(String call, Object[] args) {
        switch (call) {
            case "tmc.cdm.LockDraftService.lockBillsByLog":
                return LockDraftService.lockBillsByLog((String) args[0]);
            case "tmc.cdm.LockDraftService.updateBillsByLog":
                return LockDraftService.updateBillsByLog((String) args[0]);
            case "scm.pur.IBillGenericService.isCQConfig":
                // no supplier collaboration here
                return Boolean.FALSE;
            case "scm.pur.IBillGenericService.unAuditAndDeleteBill":
                Map<String, Object> done = new HashMap<>();
                done.put("success", true);
                done.put("message", "");
                return done;
            case "fi.fr.GLPayBillWriteBackService.checkPayBill":
                return GLPayBillWriteBackService.checkPayBill((List<Map<String, Object>>) args[0]);
            case "tmc.fbp.balanceModelService.getRunningBalanceBatch":
                return BalanceModelService.getRunningBalanceBatch((String) args[0]);
            case "fi.ap.payself.autoSettle":
                return Collections.emptyMap();
            default:
                // fi.ap.AutoUnSettleValidate, fi.er.ICasBillWriteBackService, tmc.ifm.InnerAcctCancelRecService,
                // tmc.cdm.EBDraftAllocationService and others: nothing to report back
                return null;
        }
    }
}
