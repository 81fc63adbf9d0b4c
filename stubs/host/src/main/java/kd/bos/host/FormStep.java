// Stand-in for the platform: the form step of a scenario. Opens a bill or list with its plug-in, raises the user's events, prints what the view recorded.
package kd.bos.host;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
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
        AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(step.getString("plugin")).getDeclaredConstructor().newInstance();
        boolean list = step.getBooleanValue("list");
        FormShowParameter param = list ? new ListShowParameter() : new BillShowParameter();
        param.setAppId(step.getString("appId"));
        JSONObject params = step.getJSONObject("params");
        if (params != null) {
            params.forEach((k, v) -> param.setCustomParam(k, scenario.value(v)));
        }
        FormView view;
        if (list) {
            ListView listView = new ListView(form, (ListShowParameter) param, plugin);
            view = listView;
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
                view.getModel().setValue(e.getString("set"), value, e.getIntValue("row"));
            } else {
                view.getModel().setValue(e.getString("set"), value);
            }
        } else if (e.containsKey("confirm")) {
            view.answerConfirm(e.getString("confirm"), MessageBoxResult.valueOf(e.getString("answer")));
        } else if (e.containsKey("closed")) {
            view.closeShown(e.getString("closed"), e.get("returnData"));
        } else if (e.containsKey("sign")) {
            view.signed(e.getString("sign"), e.getBooleanValue("success"), e.get("result"), e.getString("clearText"));
        } else if (e.containsKey("deleteEntry")) {
            view.getModel().deleteEntryRow(e.getString("deleteEntry"), e.getIntValue("row"));
        } else if (e.containsKey("f7")) {
            String field = e.getString("f7");
            BasedataProp prop = (BasedataProp) view.getModel().getDataEntity().getDataEntityType().getProperty(field);
            BasedataEdit edit = view.getControl(field);
            out.println("  picker " + edit.select(prop.getBaseEntityId()));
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

    private List<Object> ids(JSONArray a) {
        List<Object> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.size(); i++) {
            out.add(scenario.value(a.get(i)));
        }
        return out;
    }
}
