// Stand-in of the platform: only what the balance module calls.
package kd.bos.mservice.sdk.thread;

import java.util.HashMap;
import java.util.Map;

/**
 * Values the platform passes along with the work of the current thread.
 */
public class InnerThreadTruck {
    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    private InnerThreadTruck() {
    }

    public static Object get(String key) {
        return VALUES.get().get(key);
    }
}
