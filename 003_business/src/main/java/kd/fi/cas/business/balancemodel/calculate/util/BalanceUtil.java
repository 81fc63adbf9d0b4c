package kd.fi.cas.business.balancemodel.calculate.util;

import kd.fi.cas.business.balancemodel.calculate.enums.BalanceModelMeta;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.balancemodel.log.type.BalanceModelLogUtil;

public class BalanceUtil {
    private BalanceUtil() {
    }

    /** The balance entity of the balance type ("1" cash, "2" bank journal, "3" statement). */
    public static String getEntityName(String type) {
        if (BalanceType.CASH.getValue().equals(type)) {
            return BalanceModelMeta.CASH.getMetaName();
        }
        if (BalanceType.JOURNAL.getValue().equals(type)) {
            return BalanceModelMeta.JOURNAL.getMetaName();
        }
        if (BalanceType.STATE.getValue().equals(type)) {
            return BalanceModelMeta.STATE.getMetaName();
        }
        throw new IllegalArgumentException("balance type " + type);
    }

    /** The table of the balance entity of the type. */
    public static String getTableName(String type) {
        return BalanceModelLogUtil.getTable(getEntityName(type));
    }

    /** The balance type whose table this is. */
    public static String getType(String tableName) {
        for (BalanceType type : BalanceType.values()) {
            if (getTableName(type.getValue()).equalsIgnoreCase(tableName)) {
                return type.getValue();
            }
        }
        throw new IllegalArgumentException("balance table " + tableName);
    }
}
