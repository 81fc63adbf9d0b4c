package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads and writes of data-entity values that tolerate missing properties and values.
 */
public class DynamicObjectHelper {

    private DynamicObjectHelper() {
    }

    /**
     * Sets the value when the entity has the property (an entity whose properties are not known
     * takes any).
     */
    public static void setValue(DynamicObject obj, String prop, Object value) {
        if (obj == null) {
            return;
        }
        if (obj.getDataEntityType().getProperties().isEmpty() || obj.containsProperty(prop)) {
            obj.set(prop, value);
        }
    }

    /**
     * Sets the value only when the property holds none yet.
     */
    public static void setValueIfAbsent(DynamicObject obj, String prop, Object value) {
        if (obj != null && CasHelper.isEmpty(obj.get(prop))) {
            setValue(obj, prop, value);
        }
    }

    /**
     * The id held by a reference property, whether it holds the referenced object or its id;
     * null when empty.
     */
    public static Long getPk(DynamicObject obj, String prop) {
        Object value = obj == null ? null : obj.get(prop);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || "".equals(value)) {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(String.valueOf(value));
    }

    /**
     * The value as a record of the entity: a record is returned as it is, an id is loaded.
     */
    public static DynamicObject wapDynamic(String entity, Object value) {
        if (value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        if (CasHelper.isEmpty(value)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingleFromCache(value, entity);
    }
}
