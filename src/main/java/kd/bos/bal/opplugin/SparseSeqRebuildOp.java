/*
 * At the end of the transaction, passes each record to SparseSeq.reBuildSparseSeq; dbkey,
 * actualtb, sparsecol and storetb are requested in onPreparePropertys for those records.
 */
package kd.bos.bal.opplugin;

import java.util.List;

import kd.bos.bal.business.sparse.SparseSeq;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public class SparseSeqRebuildOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("dbkey");
        fieldKeys.add("actualtb");
        fieldKeys.add("sparsecol");
        fieldKeys.add("storetb");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] datas = e.getDataEntities();
        // Records are handled one at a time, so an exception leaves the later records unprocessed.
        for(DynamicObject data : datas) {
             SparseSeq.reBuildSparseSeq(data);
        }
    }
}
