// Stand-in of the platform: only what the balance module calls.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Entity types of plain Java classes.
 */
public final class OrmUtils {

    private OrmUtils() {
    }

    public static IDataEntityType getDataEntityType(Class<?> type) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
