/*
 * Guards an operation: before its transaction opens, BalManager.pollingAllTxs() is called, and a
 * false result cancels the operation with a message that the background task is still being
 * processed.
 */
package kd.bos.bal.opplugin;

import kd.bos.bal.business.core.BalManager;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

public class BalOccurredDBClearTx extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        boolean success = BalManager.pollingAllTxs();
        if (!success) {
            e.setCancelMessage(ResManager.loadKDString("后台任务还在处理中，不必再次发起。",
                    "BalOccurredDBClearTx_0", "bos-biz-balance"));
            e.setCancel(true);
        }
    }
}
