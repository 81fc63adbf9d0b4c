// Stand-in for the platform: base data an org may use; here every stored record is shared with every org.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {
    private BaseDataServiceHelper() {
    }

    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        return new QFilter("id", "is not null", null);
    }

    public static DynamicObjectCollection queryBaseData(String entityNumber, Long orgId, QFilter filter, String selectFields) {
        return QueryServiceHelper.query(entityNumber, selectFields, new QFilter[] {getBaseDataFilter(entityNumber, orgId), filter});
    }
}
