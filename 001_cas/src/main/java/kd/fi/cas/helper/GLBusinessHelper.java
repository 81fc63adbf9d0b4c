package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * The check of cash balances against the general ledger at period end.
 */
public class GLBusinessHelper {

    private GLBusinessHelper() {
    }

    /**
     * True when the org checks its cash balances against the general ledger at checkout.
     */
    public static boolean isCheckWithGl(long orgId) {
        Object value = SystemParamServiceHelper.getAppParameter("cas", null, orgId, "ischeckwithgl");
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }

    /**
     * Compares the org's journal balances of the period, per currency, with the balances the
     * general ledger reports for its cash accounts. Returns the differences found (empty when
     * none); raises them when asked to.
     */
    public static String checkWithGL(long orgId, long periodId, Boolean throwError) {
        Map<Long, BigDecimal> journal = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("cas_journalbalance", "currency, monthbalance",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("period", "=", periodId)})) {
            journal.merge(row.getLong("currency"), row.getBigDecimal("monthbalance"), BigDecimal::add);
        }
        Object answer = DispatchServiceHelper.invokeBizService("fi", "gl", "GLBalanceService", "getCashBalance", orgId, periodId);
        StringJoiner diffs = new StringJoiner(";");
        if (answer instanceof Map) {
            for (Map.Entry<?, ?> gl : ((Map<?, ?>) answer).entrySet()) {
                Long currencyId = Long.valueOf(String.valueOf(gl.getKey()));
                BigDecimal glAmount = new BigDecimal(String.valueOf(gl.getValue()));
                BigDecimal cashAmount = journal.getOrDefault(currencyId, BigDecimal.ZERO);
                if (cashAmount.compareTo(glAmount) != 0) {
                    diffs.add(String.format(ResManager.loadKDString("币别%1$s：日记账余额%2$s与总账余额%3$s不一致", "GLBusinessHelper_0", "fi-cas-common"),
                            currencyId, cashAmount.toPlainString(), glAmount.toPlainString()));
                }
            }
        }
        String msg = diffs.toString();
        if (Boolean.TRUE.equals(throwError) && !msg.isEmpty()) {
            throw new KDBizException(msg);
        }
        return msg;
    }
}
