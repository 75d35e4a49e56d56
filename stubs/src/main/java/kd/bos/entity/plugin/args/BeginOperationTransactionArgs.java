// Stand-in of the platform: only what the balance module calls.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * At the start of the operation's transaction.
 */
public class BeginOperationTransactionArgs {
    private final String operationKey;
    private final DynamicObject[] dataEntities;

    public BeginOperationTransactionArgs(String operationKey, DynamicObject[] dataEntities) {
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
