// Stand-in for the platform: removes stored records.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    public static int delete(IDataEntityType type, Object[] pks) {
        return Store.get().delete(type.getName(), pks);
    }

    public static int delete(String entityName, QFilter[] filters) {
        Object[] pks = Store.get().load(entityName, filters, null).stream().map(DynamicObject::getPkValue).toArray();
        return Store.get().delete(entityName, pks);
    }
}
