/*
 * After the operation's transaction, calls BalanceRuleCacheUtils.updateBalVersion with each
 * record's number, which is requested in onPreparePropertys for that purpose.
 */
package kd.bos.bal.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.metadata.balance.BalanceRuleCacheUtils;

public class BalTBEnable extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("number");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] datas = e.getDataEntities();
        // A null array means no versions are updated.
        if(datas == null) {
            return;
        }
        // Makes one call per record, and repeated numbers are not filtered.
        for(DynamicObject data : datas) {
            BalanceRuleCacheUtils.updateBalVersion(data.getString("number"));
        }
    }
}
