package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Query helpers of the payment bill (cas_paybill) list.
 */
public class PaymentQueryHelper {

    private static final String PAY_BILL = "cas_paybill";
    private static final String NUMBER = ".number";

    private PaymentQueryHelper() {
    }

    /**
     * Rewrites, in place, each plain condition on the number of a referenced record of the payment
     * bill ("org.number = X") into a condition on the ids of the records it matches
     * ("org.id in [...]"), so that the list filters by id. Conditions with nested parts, or on
     * anything other than a reference of the bill, are kept as they are.
     */
    public static void enhanceNumFilterToIdFilter(List<QFilter> filters) {
        if (filters == null) {
            return;
        }
        for (int i = 0; i < filters.size(); i++) {
            QFilter filter = filters.get(i);
            if (filter == null || !filter.getNests(false).isEmpty() || filter.getProperty() == null
                    || !filter.getProperty().endsWith(NUMBER)) {
                continue;
            }
            String refField = filter.getProperty().substring(0, filter.getProperty().length() - NUMBER.length());
            DynamicProperty property = EntityMetadataCache.getDataEntityType(PAY_BILL).getProperty(refField);
            if (!(property instanceof BasedataProp)) {
                continue;
            }
            String refEntity = ((BasedataProp) property).getBaseEntityId();
            List<Long> ids = new ArrayList<>();
            for (DynamicObject row : QueryServiceHelper.query(refEntity, "id",
                    new QFilter[]{new QFilter("number", filter.getCP(), filter.getValue())})) {
                ids.add(row.getLong("id"));
            }
            filters.set(i, new QFilter(refField + ".id", "in", ids));
        }
    }
}
