// Stand-in for the platform: a list's filter panel as a scenario gives it (columns with their choices and defaults, the conditions searched).
package kd.bos.host;

import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.field.ComboItem;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

final class ListPanel {
    private ListPanel() {
    }

    /** "filterColumns": [{"field": "org.id", "items": {"100": "Org A"}, "default": ["100"]}]; "filters": [[property, cp, value]]. */
    static void fill(ListView view, JSONObject step, Scenario scenario) {
        JSONArray columns = step.getJSONArray("filterColumns");
        for (int i = 0; columns != null && i < columns.size(); i++) {
            JSONObject c = columns.getJSONObject(i);
            CommonFilterColumn column = new CommonFilterColumn(c.getString("field"));
            JSONObject items = c.getJSONObject("items");
            if (items != null) {
                items.forEach((value, caption) -> column.getComboItems().add(new ComboItem(new LocaleString(String.valueOf(caption)), value)));
            }
            JSONArray defaults = c.getJSONArray("default");
            if (defaults != null) {
                column.setDefaultValues(defaults);
            }
            view.getFilterColumns().add(column);
        }
        if (step.containsKey("filters")) {
            filters(view, step.getJSONArray("filters"), scenario);
        }
    }

    /** The panel's conditions, as the user set them before searching. */
    static void filters(ListView view, JSONArray filters, Scenario scenario) {
        List<QFilter> panel = view.getPanelFilters();
        panel.clear();
        for (int i = 0; filters != null && i < filters.size(); i++) {
            JSONArray f = filters.getJSONArray(i);
            Object v = f.get(2);
            if (v instanceof JSONArray) {
                List<Object> values = new java.util.ArrayList<>();
                ((JSONArray) v).forEach(x -> values.add(scenario.value(x)));
                v = values;
            } else {
                v = scenario.value(v);
            }
            panel.add(new QFilter(f.getString(0), f.getString(1), v));
        }
    }
}
