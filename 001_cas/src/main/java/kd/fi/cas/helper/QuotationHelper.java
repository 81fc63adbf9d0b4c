package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Converts amounts by an exchange rate and its quotation: "0" direct (one unit of the source
 * currency is worth rate units of the target) and "1" indirect (one unit of the target is worth
 * rate units of the source). An empty quotation counts as direct.
 */
public class QuotationHelper {

    private static final String INDIRECT = "1";

    private QuotationHelper() {
    }

    /**
     * The amount in the target currency, rounded half up to the precision; 0 for no amount, and
     * for an indirect quotation without a rate.
     */
    public static BigDecimal callToCurrency(BigDecimal amount, BigDecimal rate, String quotation, int precision) {
        if (amount == null) {
            return BigDecimal.ZERO.setScale(precision);
        }
        BigDecimal r = rate == null ? BigDecimal.ZERO : rate;
        if (INDIRECT.equals(quotation)) {
            return r.signum() == 0 ? BigDecimal.ZERO.setScale(precision) : amount.divide(r, precision, RoundingMode.HALF_UP);
        }
        return amount.multiply(r).setScale(precision, RoundingMode.HALF_UP);
    }
}
