/*
 * Rebuilds the preset tables of a balance table in the named databases before the operation's
 * transaction, then starts a data re-update for every database touched. Each record names a
 * balance table, a db route key and a type. Type 1 recreates the async info table and type 2 the
 * transaction table. Any other value rebuilds nothing, but its db is still re-updated.
 */
package kd.bos.bal.opplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bal.mservice.BalTxTbUpgrade;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.metadata.balance.BalanceRuleCacheUtils;

/**
 * <pre>
 *     当余额表文件没有删掉，但是预置的表文件被删了，可以利用该插件重建指定库下
 *     预置的表文件，如交易表、异步信息表。
 * </pre>
 */
public class BalOccurredDBRepairTb extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> cols = e.getFieldKeys();
        cols.add("db");
        cols.add("bal");
        cols.add("type");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] datas = e.getDataEntities();
        // A null entity array does nothing, not even the re-update.
        if (datas != null) {
            // Collects db keys so that each database is re-updated only once, after all of its
            // tables have been rebuilt.
            Set<String> dbs = new HashSet<>(4);
            for (DynamicObject data : datas) {
                String dbKey = data.getString("db");
                dbs.add(dbKey);
                rebuildTb(data.getString("bal.id"), dbKey, data.getString("type"));
            }
            // 刷新数据，启动数据修复
            reUpdateData(dbs);
        }
    }

    private void reUpdateData(Set<String> dbs) {
        BalTxTbUpgrade upgrade = new BalTxTbUpgrade();
        upgrade.reUpdate(dbs);
    }

    private void rebuildTb(String balName, String dbKey, String type) {
        DBRoute occDb = DBRoute.of(dbKey);
        // A new version drops the cached model, whose table checks would skip a deleted table.
        BalanceRuleCacheUtils.updateBalVersion(balName);
        BalanceTB bal = BalanceTB.getBalanceTB(balName);

        if ("1".equals(type)) {
            bal.getOrCreateAsyncInfoTb(occDb);
        } else if ("2".equals(type)) {
            bal.getOrCreateTxTb(occDb);
        }
    }
}
