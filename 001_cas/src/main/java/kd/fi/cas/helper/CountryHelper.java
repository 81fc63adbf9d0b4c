package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Countries (bd_country) as the cross-border rules read them.
 */
public class CountryHelper {

    /** ISO 3166 two-letter code of China. */
    private static final String CHINA = "CN";

    private CountryHelper() {
    }

    /** Whether the country is China (its number is the ISO two-letter code CN); false for none. */
    public static boolean isChina(DynamicObject country) {
        return country != null && CHINA.equalsIgnoreCase(country.getString("number").trim());
    }
}
