/*
 * Returns the balance calculation that matches an operation name, built over the stored balances
 * and the balances to apply, through one shared instance from getInstance. An unknown name throws
 * IllegalArgumentException instead of returning null.
 */
package kd.fi.cas.business.balancemodel.calculate;

import java.util.Map;

import kd.fi.cas.business.balancemodel.calculate.bean.BalanceAntiInitCalculate;
import kd.fi.cas.business.balancemodel.calculate.bean.BalanceInitCalculate;
import kd.fi.cas.business.balancemodel.calculate.bean.BalanceLogCalculate;
import kd.fi.cas.business.balancemodel.calculate.bean.BalanceRecalculate;
import kd.fi.cas.business.balancemodel.calculate.dto.BalanceData;

public class CalculateServiceFactory {
    /**
     * Created eagerly and holds no fields, while each getBean call builds a new calculation
     * object.
     */
    private static final CalculateServiceFactory INSTANCE = new CalculateServiceFactory();

    private CalculateServiceFactory() {
    }

    public static CalculateServiceFactory getInstance() {
        return INSTANCE;
    }

    /**
     * The calculation of the operation over the stored balances (dataSource) and what is to go
     * into them (deal), both keyed "org_account_currency".
     */
    public ICalculateBalance getBean(String operation, Map<String, BalanceData> dataSource, Map<String, BalanceData> deal) {
        // A null operation makes this String switch throw NullPointerException before any case is
        // compared.
        switch (operation) {
            case "BALANCE_INIT":
                return new BalanceInitCalculate(dataSource, deal);
            case "BALANCE_ANTI_INIT":
                return new BalanceAntiInitCalculate(dataSource, deal);
            case "BALANCE_RECALCULATE":
                return new BalanceRecalculate(dataSource, deal);
            case "BALANCE_LOG":
                return new BalanceLogCalculate(dataSource, deal);
            default:
                throw new IllegalArgumentException("balance calculation " + operation);
        }
    }
}
