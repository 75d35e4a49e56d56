/*
 * At the end of the transaction, groups the records' keycol values by their bal value, then calls
 * BalRepairManager.repairSpDataSumBalByKey once per balance with that balance's keys.
 */
package kd.bos.bal.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bal.business.repair.BalRepairManager;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

/**
 * @description 重新汇总余额
 */
public class ReSumQtyOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("bal");
        e.getFieldKeys().add("keycol");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] datas = e.getDataEntities();
        Map<String, Set<String>> keycols = new HashMap<>();
        String bal = null;
        Set<String> keys = null;
        // For records (B1,K1), (B2,K2), (B1,K1), the map becomes {B1:[K1], B2:[K2]}, because
        // repeated keys collapse in the set.
        for(DynamicObject data : datas) {
            bal = data.getString("bal");
            keys = keycols.get(bal);
            if(keys == null) {
                keys = new HashSet<>(100);
                keycols.put(bal, keys);
            }
            keys.add(data.getString("keycol"));
        }
        reSum(keycols);
    }

    private void reSum(Map<String, Set<String>> keycols) {
        // HashMap iteration order is unspecified, so balances are repaired in no fixed order, and
        // an exception stops the ones not yet reached.
        for(Map.Entry<String, Set<String>> entry : keycols.entrySet()) {
            BalRepairManager.repairSpDataSumBalByKey(BalanceTB.getBalanceTB(entry.getKey()), new ArrayList<>(entry.getValue()));
        }
    }
}
