package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.enums.SettleMentTypeEnum;

/**
 * Base data reads: the category of a settlement type (its settlementtype) and exchange rates.
 * A missing settlement type belongs to no category.
 */
public class BaseDataHelper {

    private BaseDataHelper() {
    }

    public static boolean isSettleTypeCash(DynamicObject settleType) {
        return isSettlementType(settleType, SettleMentTypeEnum.MONEY);
    }

    public static boolean isSettleTypeCheck(DynamicObject settleType) {
        return isSettlementType(settleType, SettleMentTypeEnum.CHECK);
    }

    public static boolean isSettleTypeProm(DynamicObject settleType) {
        return isSettlementType(settleType, SettleMentTypeEnum.PROMISSORY);
    }

    public static boolean isSettleTypeVirtual(DynamicObject settleType) {
        return isSettlementType(settleType, SettleMentTypeEnum.VIRTUAL);
    }

    /**
     * Drafts: commercial and bank drafts.
     */
    public static boolean isSettleTypeDraft(DynamicObject settleType) {
        return isSettlementType(settleType, SettleMentTypeEnum.BUSINESS) || isSettlementType(settleType, SettleMentTypeEnum.BANK);
    }

    private static boolean isSettlementType(DynamicObject settleType, SettleMentTypeEnum type) {
        return settleType != null && type.getValue().equals(settleType.getString("settlementtype"));
    }

    /**
     * The rate from one currency to another in the exchange-rate table, effective on the date:
     * the latest rate whose effective date is not after it. The same currency gives 1; no rate
     * gives null.
     */
    public static BigDecimal getExchangeRateByTable(long srcCurrencyId, long destCurrencyId, Long orgId, Date date, long exrateTableId) {
        if (srcCurrencyId == destCurrencyId) {
            return BigDecimal.ONE;
        }
        QFilter filter = new QFilter("exratetable", "=", exrateTableId)
                .and(new QFilter("orgcur", "=", srcCurrencyId))
                .and(new QFilter("cur", "=", destCurrencyId));
        if (date != null) {
            filter.and(new QFilter("effectdate", "<=", date));
        }
        DynamicObjectCollection rates = QueryServiceHelper.query("bd_exrate", "id, excval, effectdate", new QFilter[]{filter}, "effectdate desc", 1);
        return rates.isEmpty() ? null : rates.get(0).getBigDecimal("excval");
    }
}
