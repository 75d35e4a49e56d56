// Stand-in of the platform: only what the balance module calls.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * At the end of the operation's transaction, before it commits.
 */
public class EndOperationTransactionArgs {
    private final String operationKey;
    private final DynamicObject[] dataEntities;

    public EndOperationTransactionArgs(String operationKey, DynamicObject[] dataEntities) {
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
