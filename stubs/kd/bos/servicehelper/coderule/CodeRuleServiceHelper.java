// Stand-in for the Kingdee Cosmic platform: bill numbers from one sequence per entity ("00000001", "00000002"...).
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private static final Map<String, AtomicLong> SEQUENCES = new ConcurrentHashMap<>();

    /** Hands out the next number of the entity; a number is never handed out twice. */
    public static String getNumber(String entity, DynamicObject obj, String orgId) {
        return format(sequence(entity).incrementAndGet());
    }

    private static AtomicLong sequence(String entity) {
        return SEQUENCES.computeIfAbsent(entity, k -> new AtomicLong());
    }

    private static String format(long n) {
        return String.format("%08d", n);
    }
}
