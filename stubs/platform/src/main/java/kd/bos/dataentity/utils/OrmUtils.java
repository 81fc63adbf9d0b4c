// Stand-in for the platform: copies of data entities.
package kd.bos.dataentity.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class OrmUtils {
    private OrmUtils() {
    }

    /**
     * A copy of the object and its entry rows (referenced records are shared). With
     * clearPrimaryKeyValue the copy and its rows get id 0, so that saving stores a new record.
     */
    public static Object clone(DynamicObject source, DynamicObjectType type, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        DynamicObject copy = new DynamicObject(type);
        for (Map.Entry<String, Object> e : source.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection rowsCopy = new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
                for (DynamicObject row : rows) {
                    rowsCopy.add((DynamicObject) clone(row, row.getDataEntityType(), onlyDbProperty, clearPrimaryKeyValue));
                }
                v = rowsCopy;
            }
            copy.set(e.getKey(), v);
        }
        if (clearPrimaryKeyValue) {
            copy.set("id", 0L);
        }
        return copy;
    }
}
