// Stand-in of the platform: only what the balance module calls.
package kd.bos.thread;

import java.util.HashMap;
import java.util.Map;

/**
 * Values carried with the work of the current thread.
 */
public class ThreadTruck {
    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    private ThreadTruck() {
    }

    public static void put(String key, Object value) {
        VALUES.get().put(key, value);
    }

    public static Object get(String key) {
        return VALUES.get().get(key);
    }

    public static void remove(String key) {
        VALUES.get().remove(key);
    }
}
