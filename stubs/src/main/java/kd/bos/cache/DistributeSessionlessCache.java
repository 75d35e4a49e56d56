// Stand-in of the platform: only what the balance module calls.
package kd.bos.cache;

/**
 * A cache shared by every node, with values that expire.
 */
public interface DistributeSessionlessCache {

    /**
     * The value under the key, or null when there is none or it has expired.
     */
    Object get(String key);

    /**
     * Keeps the value under the key for the given number of seconds.
     */
    void put(String key, Object value, int timeoutSeconds);
}
