// Stand-in for the platform: how the push of one source bill went.
package kd.bos.entity.botp.runtime;

public class SourceBillReport {
    private final Object billId;
    private final boolean success;
    private final String failMessage;

    public SourceBillReport(Object billId, boolean success, String failMessage) {
        this.billId = billId;
        this.success = success;
        this.failMessage = failMessage;
    }

    public Object getBillId() {
        return billId;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getFailMessage() {
        return failMessage;
    }
}
