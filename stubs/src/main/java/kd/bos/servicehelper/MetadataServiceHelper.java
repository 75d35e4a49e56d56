// Stand-in of the platform: only what the balance module calls.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;

/**
 * Entity metadata by entity number.
 */
public final class MetadataServiceHelper {

    private MetadataServiceHelper() {
    }

    public static MainEntityType getDataEntityType(String entityName) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
