package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * Wraps the list show parameter of a base-data picker (F7) that is about to open, to narrow the
 * records it lists.
 */
public class LspWapper {

    private final ListShowParameter listShowParameter;

    public LspWapper(BeforeF7SelectEvent evt) {
        this.listShowParameter = evt.getFormShowParameter();
    }

    /** Adds the filters to those the picker already applies. */
    public void setFilters(QFilter[] filters) {
        ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
        List<QFilter> qFilters = filterParameter.getQFilters() == null
                ? new ArrayList<>() : new ArrayList<>(filterParameter.getQFilters());
        qFilters.addAll(Arrays.asList(filters));
        filterParameter.setQFilters(qFilters);
    }
}
