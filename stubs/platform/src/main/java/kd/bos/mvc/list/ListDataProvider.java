// Stand-in for the platform: gives a list its rows, the store's records of the list's entity that pass its filters.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class ListDataProvider {
    private String entityId;
    private List<QFilter> qFilters = new ArrayList<>();
    private String orderBy;

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public void setQFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> rows = Store.get().load(entityId, qFilters.toArray(new QFilter[0]), orderBy == null ? "id" : orderBy);
        DynamicObjectCollection out = new DynamicObjectCollection(Store.get().type(entityId), null);
        // Pages the loaded rows in memory here, where the platform's provider pages its database
        // query instead.
        rows.stream().skip(start).limit(limit).forEach(out::add);
        return out;
    }
}
