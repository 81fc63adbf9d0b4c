/*
 * Picks the bill-info builder for a target bill type: agent pay bills get their own builder, and
 * every other type gets the shared base builder.
 */
package kd.fi.cas.business.duplicatecheck.buildbillinfo;

import java.util.Locale;

import kd.bos.ext.tmc.duplicatecheck.buildbillinfo.BuildBillInfoBase;
import kd.bos.ext.tmc.duplicatecheck.buildbillinfo.IBuildBillInfo;
import kd.fi.cas.business.duplicatecheck.buildbillinfo.bills.BuildAgentpaybill;

public class BuildBillInfoFactory {

    public static IBuildBillInfo createBuildBillInfoer(String targetBillType){
        // Matching ignores case because the input is lowercased first, so "CAS_AgentPayBill" still
        // selects the agent pay bill builder.
        switch (targetBillType.toLowerCase(Locale.getDefault())){
            case "cas_agentpaybill":
                return BuildAgentpaybill.getInstance();
            default:
                return BuildBillInfoBase.getInstance();
        }
    }
}
