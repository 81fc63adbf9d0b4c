package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Values of multi-select base-data fields.
 */
public class MultiBaseDataHelper {

    private MultiBaseDataHelper() {
    }

    /**
     * A new value of the bill's multi-select field holding the given records, one row each
     * (fbasedataid and fbasedataid_id); the bill itself is left unchanged.
     */
    public static DynamicObjectCollection generateMultiPropValue(DynamicObject bill, String multiProp, DynamicObject[] values) {
        Object current = bill.get(multiProp);
        DynamicObjectCollection value = current instanceof DynamicObjectCollection
                ? new DynamicObjectCollection(((DynamicObjectCollection) current).getDynamicObjectType(), bill)
                : new DynamicObjectCollection(new DynamicObject(bill.getDataEntityType()).getDynamicObjectCollection(multiProp).getDynamicObjectType(), bill);
        if (values == null) {
            return value;
        }
        for (DynamicObject record : values) {
            if (record == null) {
                continue;
            }
            DynamicObject row = value.addNew();
            row.set("fbasedataid", record);
            row.set("fbasedataid_id", record.getPkValue());
        }
        return value;
    }
}
