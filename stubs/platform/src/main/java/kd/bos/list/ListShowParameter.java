// Stand-in for the platform: what a list (or an F7 picker) is shown with.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private String parentFormId;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean hasRight;
    private boolean isolationOrg = true;
    private boolean multiSelect = true;
    private boolean showFilter = true;
    private boolean showQuickFilter = true;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public void setIsolationOrg(boolean isolationOrg) {
        this.isolationOrg = isolationOrg;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public void setShowFilter(boolean showFilter) {
        this.showFilter = showFilter;
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
        this.showQuickFilter = showQuickFilter;
    }

    @Override
    public String toString() {
        return "list " + billFormId + " filter " + listFilterParameter + (multiSelect ? "" : " single") + (hasRight ? " hasRight" : "")
                + (isolationOrg ? "" : " allOrgs") + (showFilter && showQuickFilter ? "" : " noFilter");
    }
}
