/*
 * Pins which values the emptiness helpers treat as empty: null, zero ids and amounts, blank texts,
 * empty arrays and empty collections. It also checks two StringUtils helpers used to build
 * messages and keys.
 */
package kd.fi.cas.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.helper.CasHelper;

public class EmptyUtilTest {

    @Test
    public void unsetIdsAmountsAndBlankTextsAreEmpty() {
        assertTrue(EmptyUtil.isEmpty(null));
        // A zero Long counts as empty, as does a zero BigDecimal with any scale.
        assertTrue(EmptyUtil.isEmpty(0L));
        assertTrue(EmptyUtil.isEmpty(new BigDecimal("0.00")));
        // Text made only of whitespace is empty.
        assertTrue(EmptyUtil.isEmpty(" "));
        assertTrue(EmptyUtil.isEmpty(new Object[0]));
        assertTrue(EmptyUtil.isEmpty(Collections.emptySet()));
        assertTrue(CasHelper.isEmpty(Collections.emptyMap()));
        assertTrue(EmptyUtil.isNoEmpty(12L));
        // Only zero is empty, so even a small negative amount is not.
        assertTrue(EmptyUtil.isNotEmpty(new BigDecimal("-0.01")));
        assertTrue(CasHelper.isNotEmpty(BusinessDataServiceHelper.newDynamicObject("cas_paybill")));
        assertFalse(StringUtils.isNotEmpty(""));
        // A null argument is rendered as nothing, not as the text null.
        assertEquals("组织：A、账户：", StringUtils.formatMessage("组织：{0}、账户：{1}", new Object[]{"A", null}));
        // The values are joined in argument order with the given separator between them.
        assertEquals("3_7_9", StringUtils.joinKeyString("_", 3L, 7L, 9L));
    }
}
