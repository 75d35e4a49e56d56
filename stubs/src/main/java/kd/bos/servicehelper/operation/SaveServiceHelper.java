// Stand-in of the platform: only what the balance module calls.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.OrmStore;

/**
 * Saves data entities (insert or update with their entries), without running operations.
 */
public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static void save(DynamicObject[] dataEntities) {
        OrmStore.save(dataEntities);
    }

    /** The options are for the operations, which this save does not run. */
    public static void save(DynamicObject[] dataEntities, OperateOption option) {
        OrmStore.save(dataEntities);
    }
}
