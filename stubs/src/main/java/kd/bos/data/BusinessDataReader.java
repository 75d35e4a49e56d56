// Stand-in of the platform: only what the balance module calls.
package kd.bos.data;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Reads data entities, through the cache where asked.
 */
public final class BusinessDataReader {

    private BusinessDataReader() {
    }

    /** The data entities of an entity matching the filters, by primary key. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    /** One data entity of the type by primary key, with its references loaded when asked. */
    public static Object read(Object pk, IDataEntityType type, boolean loadReferenceData) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
