// Stand-in for the platform: the view of a list. Its rows come from the store through the plug-ins' filter and provider.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Values;

public class ListView extends kd.bos.mvc.form.FormView {
    private static final int PAGE = 1000;
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private List<Long> mainOrgIds = new ArrayList<>();
    private final List<QFilter> panelFilters = new ArrayList<>();

    public ListView(String entity, ListShowParameter showParameter, AbstractFormPlugin... plugins) {
        super(entity, showParameter, plugins);
        showParameter.setBillFormId(entity);
    }

    public List<FilterColumn> getFilterColumns() {
        return filterColumns;
    }

    /** The conditions the user set in the filter panel; setFilter starts from them. */
    public List<QFilter> getPanelFilters() {
        return panelFilters;
    }

    public BillList getBillList() {
        return getControl(BillList.KEY);
    }

    /** Opens the list with these rows selected and shows its first page. */
    public void open(List<Object> selected) {
        each(AbstractFormPlugin::initialize);
        each(p -> p.registerListener(new java.util.EventObject(this)));
        FilterContainerInitArgs init = new FilterContainerInitArgs(filterColumns);
        eachList(p -> p.filterContainerInit(init));
        recordFilterColumns();
        select(selected);
        refresh();
        each(p -> p.afterBindData(new java.util.EventObject(this)));
    }

    public void select(List<Object> pks) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pks) {
            ListSelectedRow row = new ListSelectedRow(pk);
            // a row carries its record's status, as the list shows it
            DynamicObject o = BusinessDataServiceHelper.loadSingle(pk, entity);
            if (o != null && o.get("billstatus") != null) {
                row.setBillStatus(o.getString("billstatus"));
            }
            rows.add(row);
        }
        getBillList().setSelectedRows(rows);
    }

    /** The rows of the first page: setFilter, beforeCreateListDataProvider, then the provider's getData. */
    public DynamicObjectCollection readRows() {
        // The orgs chosen in the filter panel narrow the rows through conditions nested in the main org filter.
        QFilter mainOrg = mainOrgIds.isEmpty() ? null : new QFilter("1", "=", 1).and(new QFilter("org.id", "in", mainOrgIds));
        SetFilterEvent filter = new SetFilterEvent(this, new ArrayList<>(panelFilters), mainOrg);
        eachList(p -> p.setFilter(filter));
        if (mainOrg != null) {
            filter.getQFilters().add(mainOrg);
        }
        BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
        eachList(p -> p.beforeCreateListDataProvider(args));
        ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
        provider.setEntityId(entity);
        provider.setQFilters(filter.getQFilters());
        provider.setOrderBy(filter.getOrderBy() != null ? filter.getOrderBy() : getBillList().getOrderBy());
        return provider.getData(0, PAGE);
    }

    public void refresh() {
        DynamicObjectCollection rows = readRows();
        record("rows " + rows.size());
        for (DynamicObject row : rows) {
            record("row " + Values.describe(row));
        }
    }

    public void search(List<Long> mainOrgIds) {
        this.mainOrgIds = mainOrgIds;
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(mainOrgIds);
        eachList(p -> p.filterContainerSearchClick(args));
        recordFilterColumns();
        refresh();
    }

    private void recordFilterColumns() {
        if (!filterColumns.isEmpty()) {
            record("filter " + filterColumns);
        }
    }

    /** Opens a bill from the list: beforeShowBill, then (unless cancelled) the bill shown. */
    private void showBill(Object pk, OperationStatus status) {
        BillShowParameter param = new BillShowParameter();
        param.setFormId(entity);
        param.setPkId(pk);
        param.setStatus(status);
        if (status == OperationStatus.ADDNEW) {
            param.setBillStatus(kd.bos.bill.BillOperationStatus.ADDNEW);
        }
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        BeforeShowBillFormEvent show = new BeforeShowBillFormEvent(this, param);
        eachList(p -> p.beforeShowBill(show));
        if (!show.isCancel()) {
            showForm(param);
        }
    }

    /** A click on a row's link: billListHyperLinkClick, then (unless cancelled) beforeShowBill and the bill shown. */
    public void clickLink(String fieldName, Object pk) {
        BillList list = getBillList();
        list.setFocusRowPkId(pk);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(list, fieldName, 0));
        eachList(p -> p.billListHyperLinkClick(args));
        if (args.isCancel()) {
            record("link " + fieldName + " cancelled");
            return;
        }
        showBill(pk, OperationStatus.EDIT);
    }

    private void eachList(java.util.function.Consumer<AbstractListPlugin> event) {
        each(p -> {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        });
    }

    @Override
    protected Control createControl(String key) {
        return BillList.KEY.equalsIgnoreCase(key) ? new BillList() : super.createControl(key);
    }

    /** A list's operation runs on the records of its selected rows; new and copy open the bill instead. */
    @Override
    protected OperationResult runOperation(String operateKey, OperateOption option) {
        if ("new".equals(operateKey) || "copy".equals(operateKey)) {
            ListSelectedRowCollection rows = getBillList().getSelectedRows();
            showBill("new".equals(operateKey) || rows.isEmpty() ? null : rows.get(0).getPrimaryKeyValue(), OperationStatus.ADDNEW);
            OperationResult shown = new OperationResult();
            shown.setSuccess(true);
            return shown;
        }
        List<DynamicObject> objects = new ArrayList<>();
        for (ListSelectedRow row : getBillList().getSelectedRows()) {
            DynamicObject o = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), entity);
            if (o != null) {
                objects.add(o);
            }
        }
        OperationResult result = OperationServiceHelper.executeOperate(operateKey, entity, objects.toArray(new DynamicObject[0]), option);
        if (operateKey.startsWith("exportlist")) {
            // the list's own export: the rows it shows that also pass the list's filter parameter
            QFilter[] export = getBillList().getFilterParameter().getQFilters().toArray(new QFilter[0]);
            List<Object> exported = new ArrayList<>();
            for (DynamicObject row : readRows()) {
                if (QFilter.testAll(export, row)) {
                    exported.add(row.getPkValue());
                }
            }
            record("export rows " + exported);
        } else if ("refresh".equals(operateKey)) {
            // the list reloads its rows through its provider (not printed again)
            readRows();
        }
        return result;
    }
}
