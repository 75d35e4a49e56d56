// Stand-in of the platform: only what the balance module calls.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Saves data entities (insert or update with their entries), without running operations.
 */
public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static void save(DynamicObject[] dataEntities) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    public static void save(DynamicObject[] dataEntities, OperateOption option) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
