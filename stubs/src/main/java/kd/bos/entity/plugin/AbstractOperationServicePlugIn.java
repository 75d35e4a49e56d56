// Stand-in of the platform: only what the balance module calls.
package kd.bos.entity.plugin;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

/**
 * A plugin of an operation. The host calls the events in this order: prepare properties, add
 * validators, before the transaction, begin and end of the transaction, after the transaction.
 * Each event does nothing unless a plugin overrides it.
 */
public abstract class AbstractOperationServicePlugIn {
    private OperationResult operationResult = new OperationResult();

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }

    /**
     * The result the operation will give back.
     */
    public OperationResult getOperationResult() {
        return operationResult;
    }
}
