// Stand-in of the platform: only what the balance module calls.
package kd.bos.servicehelper;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QFilter;

/**
 * Creates and loads whole data entities (with references and entries).
 */
public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    /** A new, unsaved data entity of the entity with its default values. */
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    /** The data entity with the primary key, or null. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        List<DynamicObject> items = OrmStore.loadByIds(EntityMetadataCache.getDataEntityType(entityName),
                Collections.singletonList(pk));
        return items.isEmpty() ? null : items.get(0);
    }

    /** The first data entity of the entity matching the filters, or null. */
    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        List<DynamicObject> items = OrmStore.load(EntityMetadataCache.getDataEntityType(entityName), filters);
        return items.isEmpty() ? null : items.get(0);
    }
}
