package kd.fi.cas.helper;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Mutexes per key, within an app and a type: a key is granted to one holder at a time and
 * refused while held, without waiting.
 */
public class MutexServiceHelper {

    private static final Set<String> HELD = new HashSet<>();

    private MutexServiceHelper() {
    }

    /**
     * Per key, whether its mutex was granted (false when it is already held).
     */
    public static Map<String, Boolean> batchRequest(List<String> keys, String appId, String type) {
        Map<String, Boolean> granted = new LinkedHashMap<>(keys.size());
        synchronized (HELD) {
            for (String key : keys) {
                granted.put(key, HELD.add(name(appId, type, key)));
            }
        }
        return granted;
    }

    /**
     * Per key, whether a held mutex was released.
     */
    public static Map<String, Boolean> batchRelease(List<String> keys, String appId, String type) {
        Map<String, Boolean> released = new LinkedHashMap<>(keys.size());
        synchronized (HELD) {
            for (String key : keys) {
                released.put(key, HELD.remove(name(appId, type, key)));
            }
        }
        return released;
    }

    private static String name(String appId, String type, String key) {
        return appId + "/" + type + "/" + key;
    }
}
