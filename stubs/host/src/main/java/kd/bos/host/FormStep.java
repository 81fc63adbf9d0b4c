// Stand-in for the platform: the form step of a scenario. Opens a bill or list with its plug-in, raises the user's events, prints what the view recorded.
package kd.bos.host;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.BasedataProp;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Values;

public class FormStep {
    private final PrintStream out;
    private final Scenario scenario;

    public FormStep(PrintStream out, Scenario scenario) {
        this.out = out;
        this.scenario = scenario;
    }

    public void run(JSONObject step) throws Exception {
        String form = step.getString("form");
        // without a plug-in named, the form runs with none of the project's
        AbstractFormPlugin plugin = step.containsKey("plugin")
                ? (AbstractFormPlugin) Class.forName(step.getString("plugin")).getDeclaredConstructor().newInstance() : new AbstractBillPlugIn() { };
        boolean list = step.getBooleanValue("list");
        FormShowParameter param = list ? new ListShowParameter() : new BillShowParameter();
        param.setAppId(step.getString("appId"));
        JSONObject params = step.getJSONObject("params");
        if (params != null) {
            params.forEach((k, v) -> param.setCustomParam(k, scenario.value(v)));
        }
        FormView view;
        if (list) {
            ((ListShowParameter) param).setParentFormId(step.getString("parentFormId"));
            ListView listView = new ListView(form, (ListShowParameter) param, plugin);
            view = listView;
            JSONObject filter = step.getJSONObject("filter");
            if (filter != null) {
                filter.forEach((k, v) -> listView.getFilterColumns().add(filterColumn(k, v)));
            }
            ListPanel.fill(listView, step, scenario);
            attempt(view, "open", () -> listView.open(ids(step.getJSONArray("selected"))));
        } else {
            view = new FormView(form, param, plugin);
            Object id = step.get("id");
            attempt(view, "open", () -> view.open(id == null ? null : scenario.value(id)));
        }
        JSONArray events = step.getJSONArray("events");
        for (int i = 0; events != null && i < events.size(); i++) {
            JSONObject event = events.getJSONObject(i);
            attempt(view, "event " + event.toJSONString(), () -> raise(view, event));
        }
        if (!list) {
            out.println("data " + Values.describe(view.getModel().getDataEntity()));
        }
    }

    private void raise(FormView view, JSONObject e) {
        if (e.containsKey("itemClick")) {
            view.clickItem(e.getString("itemClick"), e.getString("operationKey"));
        } else if (e.containsKey("operation")) {
            view.invokeOperation(e.getString("operation"));
        } else if (e.containsKey("set")) {
            Object value = scenario.value(e.get("value"));
            if (e.containsKey("row")) {
                // the user edits a cell of that row: it becomes the focused row
                String entry = ((FormDataModel) view.getModel()).entryOf(e.getString("set"));
                if (entry != null) {
                    ((FormDataModel) view.getModel()).setEntryCurrentRowIndex(entry, e.getIntValue("row"));
                }
                view.getModel().setValue(e.getString("set"), value, e.getIntValue("row"));
            } else {
                view.getModel().setValue(e.getString("set"), value);
            }
        } else if (e.containsKey("confirm")) {
            view.answerConfirm(e.getString("confirm"), MessageBoxResult.valueOf(e.getString("answer")));
        } else if (e.containsKey("closed")) {
            view.closeShown(e.getString("closed"), returned(e.get("returnData")));
        } else if (e.containsKey("sign")) {
            view.signed(e.getString("sign"), e.getBooleanValue("success"), e.get("result"), e.getString("clearText"));
        } else if (e.containsKey("deleteEntry")) {
            view.getModel().deleteEntryRow(e.getString("deleteEntry"), e.getIntValue("row"));
        } else if (e.containsKey("selectRows")) {
            view.selectRows(e.getString("selectRows"), e.getJSONArray("rows").stream().mapToInt(r -> (Integer) r).toArray());
        } else if (e.containsKey("entryLink")) {
            view.clickEntryLink(e.getString("entryLink"), e.getString("field"), e.getIntValue("row"));
        } else if (e.containsKey("f7")) {
            String field = e.getString("f7");
            BasedataProp prop = (BasedataProp) view.fieldProperty(field);
            BasedataEdit edit = view.getControl(field);
            ListShowParameter picker = edit.select(prop.getBaseEntityId());
            out.println("  picker " + picker + (picker == null || picker.getCustomParams().isEmpty() ? "" : " params " + picker.getCustomParams()));
            if (picker != null) {
                // the stored records that the picker's filters let through
                List<QFilter> filters = new ArrayList<>(picker.getListFilterParameter().getQFilters());
                filters.add(picker.getListFilterParameter().getFilter());
                out.println("  offers " + Arrays.stream(BusinessDataServiceHelper.load(picker.getBillFormId(), "id",
                        filters.toArray(new QFilter[0]))).map(DynamicObject::getPkValue).collect(Collectors.toList()));
            }
        } else if (view instanceof ListView) {
            raiseOnList((ListView) view, e);
        } else {
            throw new IllegalArgumentException("unknown form event");
        }
    }

    private void raiseOnList(ListView view, JSONObject e) {
        if (e.containsKey("select")) {
            view.select(ids(e.getJSONArray("select")));
        } else if (e.containsKey("hyperlink")) {
            view.clickLink(e.getString("hyperlink"), scenario.value(e.get("row")));
        } else if (e.containsKey("filters")) {
            ListPanel.filters(view, e.getJSONArray("filters"), scenario);
        } else if (e.containsKey("refresh")) {
            view.refresh();
        } else if (e.containsKey("search")) {
            List<Long> orgs = new ArrayList<>();
            JSONArray a = e.getJSONArray("search");
            for (int i = 0; a != null && i < a.size(); i++) {
                orgs.add(a.getLong(i));
            }
            view.search(orgs);
        } else {
            throw new IllegalArgumentException("unknown list event");
        }
    }

    /** Runs one event; an exception a plug-in throws is what the user sees as an error box. */
    private void attempt(FormView view, String what, Runnable action) {
        out.println(" " + what);
        try {
            action.run();
        } catch (RuntimeException ex) {
            view.record("error box: " + ex.getMessage());
        }
        for (String r : view.takeRecords()) {
            out.println("  " + r);
        }
    }

    /** A common filter column with its default values. */
    private FilterColumn filterColumn(String field, Object defaults) {
        FilterColumn column = new FilterColumn(field);
        column.setDefaultValues(defaults instanceof JSONArray ? ids((JSONArray) defaults) : Collections.singletonList(scenario.value(defaults)));
        return column;
    }

    /** What a closed form returns; in a returned map, {"set": [...]} is a set of values. */
    private Object returned(Object data) {
        if (!(data instanceof JSONObject)) {
            return data;
        }
        JSONObject map = new JSONObject(new LinkedHashMap<>());
        ((JSONObject) data).forEach((k, v) -> map.put(k, v instanceof JSONObject && ((JSONObject) v).containsKey("set")
                ? new LinkedHashSet<>(ids(((JSONObject) v).getJSONArray("set"))) : v));
        return map;
    }

    private List<Object> ids(JSONArray a) {
        List<Object> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.size(); i++) {
            out.add(scenario.value(a.get(i)));
        }
        return out;
    }
}
