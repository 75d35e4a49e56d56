// Stand-in of the platform: only what the balance module calls.
package kd.bos.servicehelper;

import java.nio.file.Path;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * Entity metadata by entity number.
 */
public final class MetadataServiceHelper {

    private MetadataServiceHelper() {
    }

    /** The type of an entity; throws for an unknown number. */
    public static MainEntityType getDataEntityType(String entityName) {
        return EntityMetadataCache.getDataEntityType(entityName);
    }

    /**
     * Stand-in only: registers the metadata files (*.json) of a folder beside the module's own, as
     * deploying an app does, and creates their tables.
     */
    public static void registerMetadataFolder(Path folder) {
        EntityMetadataCache.registerFolder(folder);
    }
}
