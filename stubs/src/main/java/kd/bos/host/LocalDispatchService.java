// Stand-in of the platform: only what the balance module calls.
package kd.bos.host;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kd.bos.service.DispatchService;

/**
 * The dispatch service of this process: every app is hosted here, so a remote call of a service
 * is a call of the service object its factory gives (the factory's static getService(String)),
 * in the caller's thread.
 */
public final class LocalDispatchService implements DispatchService {
    private static final LocalDispatchService INSTANCE = new LocalDispatchService();

    private LocalDispatchService() {
    }

    public static LocalDispatchService get() {
        return INSTANCE;
    }

    @Override
    public Object invoke(String factoryClassName, String serviceName, String methodName, Object... params) {
        Object[] args = params == null ? new Object[0] : params;
        Object service;
        try {
            Method getService = Class.forName(factoryClassName).getMethod("getService", String.class);
            service = getService.invoke(null, serviceName);
        } catch (InvocationTargetException e) {
            throw rethrow(e.getTargetException());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("service factory " + factoryClassName + " cannot be used", e);
        }
        Method method = findMethod(service.getClass(), methodName, args);
        try {
            return method.invoke(Modifier.isStatic(method.getModifiers()) ? null : service, args);
        } catch (InvocationTargetException e) {
            throw rethrow(e.getTargetException());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The public method of the name whose parameters take the arguments. */
    private static Method findMethod(Class<?> type, String name, Object[] args) {
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && accepts(m.getParameterTypes(), args)) {
                return m;
            }
        }
        throw new IllegalArgumentException("service " + type.getName() + " has no method " + name + " taking "
            + args.length + " such arguments");
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            Class<?> t = types[i];
            if (args[i] == null) {
                if (t.isPrimitive()) {
                    return false;
                }
            } else if (!box(t).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> t) {
        return MethodType.methodType(t).wrap().returnType();
    }

    private static RuntimeException rethrow(Throwable t) {
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        return new IllegalStateException(t);
    }
}
