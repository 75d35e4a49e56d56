/*
 * Force-stops the selected records: every one gets opresult "D" and is saved in the operation's
 * own transaction. AbstractBalSparseTaskOp's validator refuses any record whose parent has that
 * value.
 */
package kd.bos.bal.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class AbstractSparseTaskForceStopOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("opresult");
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] datas = e.getDataEntities();
        for (DynamicObject data : datas) {
            data.set("opresult", "D");
        }
        SaveServiceHelper.save(datas);
    }
}
