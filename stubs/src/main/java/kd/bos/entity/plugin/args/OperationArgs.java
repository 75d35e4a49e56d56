// Stand-in of the platform: only what the balance module calls.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * What every event of an operation carries: the operation's key and its data entities.
 */
abstract class OperationArgs {
    private final String operationKey;
    private final DynamicObject[] dataEntities;

    OperationArgs(String operationKey, DynamicObject[] dataEntities) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
    }

    public String getOperationKey() {
        return operationKey;
    }

    /**
     * The data entities the operation acts on.
     */
    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
