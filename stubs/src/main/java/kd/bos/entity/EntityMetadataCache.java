// Stand-in of the platform: only what the balance module calls.
package kd.bos.entity;

import java.util.List;
import java.util.Map;

/**
 * Cached metadata of entities.
 */
public final class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    /** The operations of an entity, each a map with "key", "type" and "name" (a map per language). */
    public static List<Map<String, Object>> getDataEntityOperate(String entityNumber) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
