// Stand-in of the platform: only what the balance module calls.
package kd.bos.metadata.devportal;

/**
 * The kind of environment the platform runs in.
 */
public class EnvTypeHelper {

    public static boolean isProductEnv() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
