// Stand-in of the platform: only what the balance module calls.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Runs operations of entities.
 */
public class OperationServiceHelper {

    private OperationServiceHelper() {
    }

    /**
     * Runs the operation on the data of the entity with the primary keys.
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids,
        OperateOption option) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
