// Stand-in for the platform: stores data entities and gives them ids.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.stub.Store;

public class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        Store.get().save(dataEntities);
        Object[] ids = new Object[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            ids[i] = dataEntities[i].getPkValue();
        }
        return ids;
    }

    /**
     * The given type is ignored here, so each entity is saved under its own type.
     */
    public static Object[] save(DynamicObjectType type, DynamicObject[] dataEntities) {
        return save(dataEntities);
    }

    public static void update(DynamicObject[] dataEntities) {
        Store.get().save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        Store.get().save(new DynamicObject[]{dataEntity});
    }
}
