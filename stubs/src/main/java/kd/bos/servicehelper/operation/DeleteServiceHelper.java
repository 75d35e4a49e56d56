// Stand-in of the platform: only what the balance module calls.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QFilter;

/**
 * Deletes data entities (with their entries), without running operations.
 */
public final class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    /** Deletes the data entities of the entity matching the filters. */
    public static void delete(String entityName, QFilter[] filters) {
        OrmStore.delete(EntityMetadataCache.getDataEntityType(entityName), filters);
    }

    /** Deletes the data entities of the type with the primary keys. */
    public static void delete(IDataEntityType type, Object[] pks) {
        OrmStore.deleteByIds(EntityMetadataCache.getDataEntityType(type.getName()), Arrays.asList(pks));
    }
}
