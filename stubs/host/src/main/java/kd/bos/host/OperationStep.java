// Stand-in for the platform: the host's operation step and its sql seed list.
package kd.bos.host;

import java.io.PrintStream;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

final class OperationStep {
    private OperationStep() {
    }

    /** {"operation": key, "entity": number, "ids": [...], "option": {...}}: runs it and prints the result. */
    static void run(JSONObject step, PrintStream out) {
        OperateOption option = OperateOption.create();
        JSONObject variables = step.getJSONObject("option");
        if (variables != null) {
            variables.forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
        }
        JSONArray ids = step.getJSONArray("ids");
        Object[] pks = new Object[ids == null ? 0 : ids.size()];
        for (int i = 0; i < pks.length; i++) {
            pks[i] = ids.getLong(i);
        }
        OperationResult result = OperationServiceHelper.executeOperate(step.getString("operation"), step.getString("entity"), pks, option);
        out.println("success: " + result.isSuccess());
        out.println("success ids: " + result.getSuccessPkIds());
        for (ValidateResult validator : result.getValidateResult().getValidateErrors(null)) {
            for (OperateErrorInfo info : validator.getAllErrorInfo()) {
                out.println("validation [" + info.getPkValue() + "] " + info.getLevel() + ": " + info.getMessage());
            }
        }
        for (OperateErrorInfo info : result.getAllErrorInfo()) {
            out.println("error [" + info.getPkValue() + "] " + info.getLevel() + ": " + info.getMessage());
        }
    }

    /** The scenario's "sql" list: statements that seed the database's tables. */
    static void seed(JSONArray statements) {
        for (int i = 0; statements != null && i < statements.size(); i++) {
            DB.execute(DBRoute.of("scenario"), statements.getString(i), new Object[0]);
        }
    }
}
