package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Amounts of agent-pay bill rows. A row of an encrypted bill keeps its amount as the Base64 of
 * the plain amount text (UTF-8), such as "MTAwLjAw" for 100.00.
 */
public class AgentPayBillHelper {

    private AgentPayBillHelper() {
    }

    /** The amount a row keeps encoded; 0 when nothing is kept. */
    public static BigDecimal decodeAmount(String encoded) {
        if (encoded == null || encoded.trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        String plain = new String(Base64.getDecoder().decode(encoded.trim()), StandardCharsets.UTF_8).trim();
        return plain.isEmpty() ? BigDecimal.ZERO : new BigDecimal(plain);
    }
}
