// Stand-in for the platform: a group of approval records of a bill's workflow.
package kd.bos.workflow.component.approvalrecord;

public interface IApprovalRecordGroup {
}
