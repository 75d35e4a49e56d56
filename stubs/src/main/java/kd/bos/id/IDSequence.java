// Stand-in of the platform: only what the balance module calls.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The global id sequence behind DB.genGlobalLongId(s). An id is the milliseconds since EPOCH
 * shifted left by SEQ_BITS, plus a counter within that millisecond; so ids are unique,
 * time-ordered, and each one tells when it was made (IDGenner reads it back).
 */
public final class IDSequence {

    static final long EPOCH = 946_684_800_000L; // 2000-01-01T00:00:00Z
    static final int SEQ_BITS = 22;

    private static final AtomicLong LAST = new AtomicLong();

    private IDSequence() {
    }

    public static long next() {
        long floor = (System.currentTimeMillis() - EPOCH) << SEQ_BITS;
        return LAST.updateAndGet(last -> Math.max(last + 1, floor));
    }

    public static long[] next(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = next();
        }
        return ids;
    }

    /** The smallest id that can be made at the given time (0 before EPOCH). */
    static long firstIdAt(long millis) {
        return Math.max(0L, millis - EPOCH) << SEQ_BITS;
    }

    static long millisOf(long id) {
        return (id >>> SEQ_BITS) + EPOCH;
    }
}
