// Stand-in of the platform: only what the balance module calls.
package kd.bos.service;

/**
 * Calls a method of a service of this app; the factory's class name resolves the service.
 */
public interface DispatchService {

    Object invoke(String factoryClassName, String serviceName, String methodName, Object... params);
}
