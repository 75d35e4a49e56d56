// Stand-in of the platform: only what the balance module calls.
package kd.bos.entity.cache;

/**
 * The cache of one app, shared by its nodes.
 */
public interface IAppCache {

    /**
     * The value under the key as the type, or null when there is none.
     */
    <T> T get(String key, Class<T> type);

    void put(String key, Object value);

    void remove(String key);
}
