// Stand-in for the platform: small checks of the org services.
package kd.bos.org.utils;

import java.util.List;

public class Utils {
    private Utils() {
    }

    public static boolean isListEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }
}
