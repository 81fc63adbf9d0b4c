/*
 * Bill-info builder for agent pay bills that overrides only how the source bill type is derived
 * from a target bill.
 */
package kd.fi.cas.business.duplicatecheck.buildbillinfo.bills;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.tmc.duplicatecheck.buildbillinfo.BuildBillInfoBase;

public class BuildAgentpaybill extends BuildBillInfoBase {
    /**
     * The nested holder class creates the single instance when getInstance first touches it.
     */
    static class Singleton {
        private static BuildAgentpaybill instance = new BuildAgentpaybill();
    }
    public static BuildAgentpaybill getInstance() {
        return Singleton.instance;
    }

    @Override
    public String getSBillType(DynamicObject tbill) {
        // Only the source type "repay" maps to "cas_agentpaybill". Any other value yields an empty
        // string.
        switch (tbill.getString("sourcebilltype")) {
            case "repay":
                return "cas_agentpaybill";
            default:
                return "";
        }
    }
}
