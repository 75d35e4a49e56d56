// Stand-in of the platform: only what the balance module calls.
package kd.bos.util;

import java.lang.reflect.Method;

/**
 * Thread-local values made from a start value.
 */
public class ThreadLocals {

    private ThreadLocals() {
    }

    /**
     * A thread-local whose value in each thread starts as a copy of the given value when the value
     * can be cloned (a HashMap, for example), else as the value itself.
     */
    public static <T> ThreadLocal<T> create(T initialValue) {
        return ThreadLocal.withInitial(() -> copyOf(initialValue));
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
