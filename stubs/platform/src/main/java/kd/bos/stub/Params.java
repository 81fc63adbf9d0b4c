// Stand-in for the platform: system parameters per application and org, as the scenario gives them.
package kd.bos.stub;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public final class Params {
    private static final Map<String, Map<Long, Map<String, Object>>> PARAMS = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    private Params() {
    }

    public static synchronized void clear() {
        PARAMS.clear();
    }

    public static synchronized void put(String app, long orgId, String key, Object value) {
        PARAMS.computeIfAbsent(app, k -> new HashMap<>()).computeIfAbsent(orgId, k -> new TreeMap<>(String.CASE_INSENSITIVE_ORDER)).put(key, value);
    }

    /** The parameters of an app for an org; an org without its own takes those given for org 0. */
    public static synchronized Map<String, Object> of(String app, long orgId) {
        Map<Long, Map<String, Object>> byOrg = PARAMS.getOrDefault(app, new HashMap<>());
        Map<String, Object> out = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        out.putAll(byOrg.getOrDefault(0L, new HashMap<>()));
        out.putAll(byOrg.getOrDefault(orgId, new HashMap<>()));
        return out;
    }
}
