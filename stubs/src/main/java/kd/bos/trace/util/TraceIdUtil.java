// Stand-in of the platform: only what the balance module calls.
package kd.bos.trace.util;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Trace ids: the current thread's trace, and new ids.
 */
public class TraceIdUtil {
    private static final ThreadLocal<Long> CURRENT = ThreadLocal.withInitial(TraceIdUtil::createId);

    private TraceIdUtil() {
    }

    /**
     * A new id, never 0.
     */
    public static long createId() {
        long id;
        do {
            id = ThreadLocalRandom.current().nextLong();
        } while (id == 0L);
        return id;
    }

    /**
     * The id as 16 hexadecimal digits.
     */
    public static String idToHex(long id) {
        String hex = Long.toHexString(id);
        StringBuilder sb = new StringBuilder(16);
        for (int i = hex.length(); i < 16; i++) {
            sb.append('0');
        }
        return sb.append(hex).toString();
    }

    /**
     * The id of the current thread's trace, in hexadecimal.
     */
    public static String getCurrentTraceIdString() {
        return idToHex(CURRENT.get());
    }
}
