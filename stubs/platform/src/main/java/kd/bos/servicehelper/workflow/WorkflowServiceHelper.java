// Stand-in for the platform: workflow queries; no workflow runs here, so a bill's approval records are those stored as "wf_approvalrecord".
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;
import kd.bos.workflow.component.approvalrecord.IApprovalRecordGroup;

public class WorkflowServiceHelper {
    private WorkflowServiceHelper() {
    }

    /** One group per stored approval record whose businesskey is the bill's id. */
    public static List<IApprovalRecordGroup> getAllApprovalRecord(String businessKey) {
        List<IApprovalRecordGroup> out = new ArrayList<>();
        for (DynamicObject ignored : Store.get().load("wf_approvalrecord", new QFilter[]{new QFilter("businesskey", "=", businessKey)}, "id")) {
            out.add(new IApprovalRecordGroup() { });
        }
        return out;
    }
}
