// Stand-in for the platform: reads referenced records by id.
package kd.bos.data;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.Store;

public class BusinessDataReader {
    private BusinessDataReader() {
    }

    /** The stored records of the type with these ids, by id; ids not stored are left out. */
    public static Map<Object, DynamicObject> loadRefence(Object[] pks, DynamicObjectType type) {
        Map<Object, DynamicObject> out = new LinkedHashMap<>();
        for (Object pk : pks) {
            DynamicObject o = type == null || type.getName() == null ? null : Store.get().loadById(type.getName(), pk);
            if (o != null) {
                out.put(pk, o);
            }
        }
        return out;
    }
}
