// Stand-in for the platform: what to push, from which source bills to which target entity.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

public class PushArgs {
    private String sourceEntityNumber;
    private String targetEntityNumber;
    private boolean buildConvReport;
    private List<?> selectedRows = new ArrayList<>();

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    public void setBuildConvReport(boolean buildConvReport) {
        this.buildConvReport = buildConvReport;
    }

    /** The selected source rows (list rows with a primary key value). */
    public List<?> getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(List<?> selectedRows) {
        this.selectedRows = selectedRows;
    }
}
