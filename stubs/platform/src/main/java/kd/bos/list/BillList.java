// Stand-in for the platform: the grid of a list (selected rows, focus, filter, refresh).
package kd.bos.list;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {
    public static final String KEY = "billlistap";

    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private Object focusRowPkId;
    private final ListFilterParameter filterParameter = new ListFilterParameter();
    private String orderBy;

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows;
        focusRowPkId = selectedRows.isEmpty() ? null : selectedRows.get(0).getPrimaryKeyValue();
    }

    public void clearSelection() {
        selectedRows = new ListSelectedRowCollection();
    }

    public void selectAllRows() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        for (DynamicObject row : ((ListView) getView()).readRows()) {
            all.add(new ListSelectedRow(row.getPkValue()));
        }
        selectedRows = all;
    }

    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    public void setFocusRowPkId(Object focusRowPkId) {
        this.focusRowPkId = focusRowPkId;
    }

    public ListFilterParameter getFilterParameter() {
        return filterParameter;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public void refresh() {
        ((ListView) getView()).refresh();
    }

    public void refreshData() {
        refresh();
    }
}
