package kd.fi.cas.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.ClaimTypeEnum;

/**
 * Amount rules of a receipt claim (cas_claimbill) against its claim notice
 * (cas_claimcenterbill, billno = the claim's claimno).
 */
public class RecClaimHelper {

    private RecClaimHelper() {
    }

    /**
     * The unclaimed-amount rule of a first claim: unless the org allows over-claiming (cs120),
     * the actual amounts of its rows (e_actamt) may not add up to more than the notice's
     * unclaimed amount. Returns the error text, or "" when the rule holds or there is no notice.
     */
    public static String validateAmount(DynamicObject claimBill) {
        if (!ClaimTypeEnum.CLAIM.getValue().equals(claimBill.getString("claimtype"))) {
            return "";
        }
        DynamicObject org = claimBill.getDynamicObject("org");
        if (org != null && SystemParameterHelper.getParameterBoolean(org.getLong("id"), "cs120")) {
            return "";
        }
        DynamicObject notice = QueryServiceHelper.queryOne("cas_claimcenterbill", "id,unclaimamount",
                new QFilter[]{new QFilter("billno", "=", claimBill.getString("claimno"))});
        if (notice == null) {
            return "";
        }
        BigDecimal sumAct = BigDecimal.ZERO;
        for (DynamicObject row : claimBill.getDynamicObjectCollection("entryentity")) {
            sumAct = sumAct.add(row.getBigDecimal("e_actamt"));
        }
        BigDecimal unclaimAmount = notice.getBigDecimal("unclaimamount");
        if (sumAct.compareTo(unclaimAmount) > 0) {
            return String.format(ResManager.loadKDString("不允许超额认领，认领单明细的“实收金额”合计必须小于等于未认领金额%s。",
                    "RecClaimHelper_0", "fi-cas-common", new Object[0]), unclaimAmount.stripTrailingZeros().toPlainString());
        }
        return "";
    }
}
