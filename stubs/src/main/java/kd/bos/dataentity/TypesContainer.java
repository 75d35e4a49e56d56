// Stand-in of the platform: only what the balance module calls.
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One instance per class name, created on first request with the class's no-argument constructor.
 */
public final class TypesContainer {

    private static final Map<String, Object> SINGLETONS = new ConcurrentHashMap<>();

    private TypesContainer() {
    }

    public static Object getOrRegisterSingletonInstance(String className) {
        return SINGLETONS.computeIfAbsent(className, TypesContainer::newInstance);
    }

    private static Object newInstance(String className) {
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = TypesContainer.class.getClassLoader();
            }
            Class<?> type = Class.forName(className, true, loader);
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create an instance of " + className, e);
        }
    }
}
