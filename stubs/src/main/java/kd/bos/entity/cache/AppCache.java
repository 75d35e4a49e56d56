// Stand-in of the platform: only what the balance module calls.
package kd.bos.entity.cache;

/**
 * Gives the cache of an app.
 */
public class AppCache {

    private AppCache() {
    }

    public static IAppCache get(String appId) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
