/*
 * Deletes balance snapshot business records, along with the rows that share their keycol in the
 * balance's per-day, temporary snapshot and snapshot tables. A validator runs first: it collects
 * the keys that have status A snapshot rows or any temporary snapshot rows, and puts an error on
 * each record whose keycol is among them. At the end of the transaction, per-day rows are deleted
 * if the balance keeps them. Then the temporary and status A snapshot deletes run, and a deleted
 * row throws. Finally all remaining snapshot rows for the keys are removed.
 */
package kd.bos.bal.opplugin;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

/**
 * @description 删除快照业务记录
 */
public class BalRecordTplDelOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The validator and the end-of-transaction step both read keycol from every record, so it
        // is requested here.
        e.getFieldKeys().add("keycol");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new BalDelValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] datas = e.getDataEntities();
        // The batch is treated as one balance type: the first record's entity name picks the
        // BalanceTB whose tables are cleared for every key.
        String balName = datas[0].getDataEntityType().getName();
        BalanceTB bal = BalanceTB.getBalanceTB(balName);
        // A TreeSet drops repeated keys and sorts them, so records with keycol K2, K1, K2 give the
        // IN list [K1, K2].
        Set<String> keys = new TreeSet<>();
        for(DynamicObject data : datas) {
            keys.add(data.getString("keycol"));
        }
        Object[] inKeys = keys.toArray();

        DBRoute dbRoute = bal.getDbRoute();
        // 删除每天余额结果数据
        if(bal.isPerBal()) {
            // Runs only when isPerBal is true, and clears the getTb table for all keys.
            SqlBuilder delPerBalRecord = new SqlBuilder();
            delPerBalRecord.append("DELETE FROM").append(bal.getTb());
            delPerBalRecord.append("WHERE").appendIn("fkeycol", inKeys);
            DB.execute(dbRoute, delPerBalRecord);
        }


        // 删除临时快照或快照数据
        tryDelSpData(dbRoute, bal.getTmpSnapshotTb(), inKeys, false);
        // The validator already rejected keys with temp rows or status A snapshots, so any such
        // row deleted here was added after validation; the exception then rolls the whole delete
        // back. Snapshot rows in other statuses are deleted with the record.
        tryDelSpData(dbRoute, bal.getSnapshotTb(), inKeys, true);
        // This delete is reached only if the status A attempt deleted nothing, and it removes the
        // snapshot rows of every other status.
        DB.execute(dbRoute, new SqlBuilder().append("DELETE FROM").append(bal.getSnapshotTb())
                .append("WHERE").appendIn("fkeycol", inKeys));

    }

    // 删除临时快照或快照数据，如果有数据(快照表中为已更新状态A的数据)被删除，则抛出异常不让删除
    private void tryDelSpData(DBRoute dbRoute, String spTb, Object[] inKeys, boolean onlyUpdated) {
        // Builds DELETE FROM spTb WHERE fkeycol IN (...), and adds AND fstatus='A' when
        // onlyUpdated is true.
        SqlBuilder delSp = new SqlBuilder();
        delSp.append("DELETE FROM").append(spTb);
        delSp.append("WHERE").appendIn("fkeycol", inKeys);
        if (onlyUpdated) {
            delSp.append("AND fstatus=?", "A");
        }
        // DB.update returns the affected row count: 0 lets the caller go on, and 1 or more throws
        // through throwMsg.
        int row = DB.update(dbRoute, delSp);
        if(row > 0) {
            throwMsg();
        }
    }

    private void throwMsg() {
        throw new KDBizException(ResManager.loadKDString("事务中发现存在已更新状态快照数据，不能删除。",
            "BalRecordTplDelOp_0", "bos-biz-balance"));
    }

    /**
     * Works per record, so only records whose key is blocked fail validation while the others in
     * the batch pass.
     */
    private static class BalDelValidator extends AbstractValidator {
        @Override
        public void validate() {
            ExtendedDataEntity[] eDatas = getDataEntities();
            // With no entities there is nothing to check.
            if(eDatas == null) {
                return;
            }
            String balName = eDatas[0].getDataEntity().getDataEntityType().getName();
            // The set first holds the batch's keys for the IN lists, then is cleared and reused
            // for the blocked keys.
            Set<String> keys = new HashSet<>(100);
            for(ExtendedDataEntity eData : eDatas) {
                keys.add(eData.getDataEntity().getString("keycol"));
            }
            BalanceTB bal = BalanceTB.getBalanceTB(balName);

            // 查询状态为更新的数据
            SqlBuilder selectSp = new SqlBuilder();
            selectSp.append("SELECT DISTINCT")
                    .append("fkeycol");
            selectSp.append("FROM").append(bal.getSnapshotTb());
            selectSp.append("WHERE").append("fstatus=?", "A");
            selectSp.append("AND").appendIn("fkeycol", keys.toArray());

            // 查询临时快照数据
            SqlBuilder selectTempSp = new SqlBuilder();
            selectTempSp.append("SELECT DISTINCT")
                    .append("fkeycol");
            selectTempSp.append("FROM").append(bal.getTmpSnapshotTb());
            selectTempSp.append("WHERE").appendIn("fkeycol", keys.toArray());

            DBRoute dbRoute = bal.getDbRoute();
            DataSet spData = null;
            try {
                // The union combines both key lists, and a key found in both collapses to one
                // entry once it is added to the set.
                spData = DB.queryDataSet("BalDelValidator_spData", dbRoute, selectSp);
                spData = spData.union(DB.queryDataSet("BalDelValidator_tempSpData", dbRoute, selectTempSp));
                // 状态为A或在临时快照则不能删除
                keys.clear();
                for(Row row : spData) {
                    keys.add(row.getString("fkeycol"));
                }
            } finally {
                // Closes whatever dataset spData last referred to, even when a query or the union
                // throws.
                if(spData != null) {
                    spData.close();
                }
            }

            String key = null;
            String tip = ResManager.loadKDString("存在已更新状态快照数据，不能删除。",
                    "BalRecordTplDelOp_1", "bos-biz-balance");
            // For keys K1 (blocked) and K2, only K1's record gets the message "KEYCOL=K1, "
            // followed by the tip.
            for(ExtendedDataEntity eData : eDatas) {
                key = eData.getDataEntity().getString("keycol");
                if(keys.contains(key)) {
                    addErrorMessage(eData, "KEYCOL=" + key + ", " + tip);
                }
            }
        }
    }
}
