// Stand-in for the platform: the tables and database route of a bill type, for the duplicate check's SQL.
package kd.bos.ext.tmc.duplicatecheck.check;

import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.ext.tmc.duplicatecheck.enums.TableTypeEnum;

public class TableUtil {
    private TableUtil() {
    }

    /** The head table is the bill's table alias; its entry table carries the "entry" suffix. */
    public static String getTable(String billType, TableTypeEnum tableType) {
        String alias = EntityMetadataCache.getDataEntityType(billType).getAlias();
        return tableType == TableTypeEnum.ENTRY ? alias + "entry" : alias;
    }

    /** The route of the bill's application, named by the prefix of its number (cas_paybill: cas). */
    public static DBRoute getDBRoute(String billType) {
        int cut = billType == null ? -1 : billType.indexOf('_');
        return DBRoute.of(cut > 0 ? billType.substring(0, cut) : "cas");
    }
}
