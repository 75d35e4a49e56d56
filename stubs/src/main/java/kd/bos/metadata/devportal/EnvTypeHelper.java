// Stand-in of the platform: only what the balance module calls.
package kd.bos.metadata.devportal;

/**
 * The kind of environment the platform runs in: a production environment when the system
 * property "env.product" is "true" (default false).
 */
public class EnvTypeHelper {

    public static boolean isProductEnv() {
        return Boolean.getBoolean("env.product");
    }
}
