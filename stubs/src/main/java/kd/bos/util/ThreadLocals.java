// Stand-in of the platform: only what the balance module calls.
package kd.bos.util;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Thread-local values made from a start value. Their values belong to one request: the host
 * releases them when it finishes the outermost request of a thread (an operation, a consumed
 * message, a task run on a pool, a scheduled task).
 */
public class ThreadLocals {
    private static final List<ThreadLocal<?>> CREATED = new CopyOnWriteArrayList<>();
    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    private ThreadLocals() {
    }

    /**
     * A thread-local whose value in each thread starts as a copy of the given value when the value
     * can be cloned (a HashMap, for example), else as the value itself.
     */
    public static <T> ThreadLocal<T> create(T initialValue) {
        ThreadLocal<T> local = ThreadLocal.withInitial(() -> copyOf(initialValue));
        CREATED.add(local);
        return local;
    }

    /** Stand-in internal: the host starts a request in this thread (requests may nest). */
    public static void beginRequest() {
        DEPTH.get()[0]++;
    }

    /** Stand-in internal: the host finished a request; the outermost one releases the values. */
    public static void endRequest() {
        if (--DEPTH.get()[0] > 0) {
            return;
        }
        DEPTH.remove();
        for (ThreadLocal<?> local : CREATED) {
            local.remove();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T copyOf(T value) {
        if (value instanceof Cloneable) {
            try {
                Method clone = value.getClass().getMethod("clone");
                return (T) clone.invoke(value);
            } catch (ReflectiveOperationException | RuntimeException e) {
                return value;
            }
        }
        return value;
    }
}
