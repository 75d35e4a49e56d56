// Stand-in of the platform: only what the balance module calls.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * Creates and loads whole data entities (with references and entries).
 */
public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    /** A new, unsaved data entity of the entity with its default values. */
    public static DynamicObject newDynamicObject(String entityName) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    /** The data entity with the primary key. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    /** The first data entity of the entity matching the filters, or null. */
    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
