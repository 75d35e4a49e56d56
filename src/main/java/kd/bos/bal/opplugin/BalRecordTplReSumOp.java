/*
 * Before the transaction, recalculates summary balances for the keycol values of the selected
 * records by passing them to BalRepairManager.repairSpDataSumBalByKey; batches of more than 100
 * records are cancelled.
 */
package kd.bos.bal.opplugin;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.bal.business.repair.BalRepairManager;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * @description 重算汇总余额
 */
public class BalRecordTplReSumOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("keycol");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] datas = e.getDataEntities();
        if(datas == null) {
            return;
        }

        // Cancels the whole operation: selecting 101 records repairs nothing, while 100 goes
        // through.
        if(datas.length > 100) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("最大批量不能超过100。",
                "BalRecordTplReSumOp_0", "bos-biz-balance"));
            return;
        }

        // The first record's entity name picks the balance for all keys.
        String balName = datas[0].getDataEntityType().getName();
        BalanceTB bal = BalanceTB.getBalanceTB(balName);
        // The TreeSet drops repeated keys and sorts them before they are copied into a list.
        Set<String> keys = new TreeSet<>();
        for(DynamicObject data : datas) {
            keys.add(data.getString("keycol"));
        }
        BalRepairManager.repairSpDataSumBalByKey(bal, new ArrayList<>(keys));
    }
}
