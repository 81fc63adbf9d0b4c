// Stand-in for the platform: base data an org may use. A record is shared with the orgs that its stored
// `useorg` multi-select names (rows holding `fbasedataid`); a record that names none is shared with no org.
package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {
    private BaseDataServiceHelper() {
    }

    public static QFilter getBaseDataFilter(String entityNumber, Long orgId) {
        return new QFilter("useorg.fbasedataid", "=", orgId);
    }

    public static DynamicObjectCollection queryBaseData(String entityNumber, Long orgId, QFilter filter, String selectFields) {
        return QueryServiceHelper.query(entityNumber, selectFields, new QFilter[] {getBaseDataFilter(entityNumber, orgId), filter});
    }
}
