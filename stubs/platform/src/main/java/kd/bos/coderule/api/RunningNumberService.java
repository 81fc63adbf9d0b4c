// Stand-in for the platform: numbers from a running number per entity ("<entity>-000001", ...).
package kd.bos.coderule.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class RunningNumberService implements ICodeRuleService {
    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

    @Override
    public String getNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        long n = COUNTERS.computeIfAbsent(entityNumber.toLowerCase(), k -> new AtomicLong()).incrementAndGet();
        return String.format("%s-%06d", entityNumber, n);
    }
}
