/*
 * Entry points for record split tasks and for undoing splits of balance records. Building a task
 * is handed to another executor, while consuming one runs on the caller's thread; both go through
 * RecordSplitTaskHandle. Reverting takes key columns, or ids first turned into key columns through
 * the backup table. It drops keys whose record still exists in the balance table, restores the
 * rest from the backup table, and deletes the handled keys from it in one transaction.
 */
package kd.bos.bal.business.archive;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bal.common.BalPoolUtil;
import kd.bos.bal.common.QFUtil;
import kd.bos.bal.common.TaskMsg;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BalRecordSplitManager {
    public static final String RECORD_SPLIT_TASK = "bal_record_split";

    public static void buildTask(DynamicObject task) {
        BalPoolUtil
            .executeByOtherExecutor(() -> new RecordSplitTaskHandle().buildTask(task));
    }

    public static final String SUB_RECORD_SPLIT_TASK = "bal_record_split_task";

    public static void consumerTask(TaskMsg msg) {
        new RecordSplitTaskHandle().consumerTask(msg);
    }

    public static Map<String, DynamicObject> loadBalBackRecordByKeycol(BalanceTB balanceTB,
        Collection<String> allKeys) {
        return RecordSplitUtil.loadBalBackRecordByKeycol(balanceTB, allKeys);
    }

    public static void revertRecordById(BalanceTB balanceTB, Collection<Long> ids) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        Set<String> keycols = getKeycolById(balanceTB, ids);
        revertRecordByKeycol(balanceTB, keycols);
    }

    private static Set<String> getKeycolById(BalanceTB bal, Collection<Long> ids) {
        // Ids with no row in the backup table are dropped, and repeated key columns collapse in
        // the set.
        String filter = " FID " + QFUtil.getIdsFilter(ids);
        Set<String> keycols = new HashSet<>(ids.size());
        try (DataSet infos = DB.queryDataSet("getKeycolById", bal.getDbRoute(),
            "SELECT FKEYCOL FROM " + bal.getColBackTb() + " WHERE " + filter)) {
            for (Row info : infos) {
                keycols.add(info.getString("FKEYCOL"));
            }
        }
        return keycols;
    }

    public static Set<String> revertRecordByKeycol(BalanceTB balanceTB,
        Collection<String> keycols) {
        Set<String> keycol4Revert = new HashSet<>();
        if (keycols == null || keycols.isEmpty()) {
            return keycol4Revert;
        }
        keycol4Revert.addAll(keycols);
        // Keys still present in the balance table are only removed from the backup table, not
        // restored. Example: keys a, b, c where a exists and only b has a backup record: a and b
        // are deleted from the backup, b's record is saved, and c is returned as the key that
        // could not be reverted.
        Set<String> keycol4Del = filterExistRecord(balanceTB, keycols);
        keycol4Revert.removeAll(keycol4Del);
        Map<String, DynamicObject> records =
            loadBalBackRecordByKeycol(balanceTB, keycol4Revert);
        keycol4Del.addAll(records.keySet());
        keycol4Revert.removeAll(records.keySet());
        reBuildRecord(balanceTB, records, keycol4Del);

        return keycol4Revert;
    }

    private static void reBuildRecord(BalanceTB balanceTB, Map<String, DynamicObject> records,
        Collection<String> allKeycols) {
        // The loaded records' keys are always added to allKeycols, so an empty key set also means
        // there is nothing to save.
        if (allKeycols.isEmpty()) {
            return;
        }
        String filter = QFUtil.getIdsFilter(allKeycols, true);
        String delSql = "DELETE FROM " + balanceTB.getColBackTb() + " WHERE FKEYCOL " + filter;

        // Save and delete share one new transaction; any failure marks it for rollback and
        // rethrows, so neither step persists alone.
        try (TXHandle tx = TX.requiresNew("reBuildRecord")) {
            try {
                if (!records.isEmpty()) {
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("updateModifyDate", "false");
                    SaveServiceHelper.save(records.values().toArray(new DynamicObject[0]), option);
                }

                DB.execute(balanceTB.getDbRoute(), delSql);
            } catch (Throwable t) {
                tx.markRollback();
                throw t;
            }
        }
    }

    private static Set<String> filterExistRecord(BalanceTB balanceTB, Collection<String> keycols) {
        String filter = QFUtil.getIdsFilter(keycols, true);
        String selectSql = "SELECT FKEYCOL FROM " + balanceTB.getTb() + " WHERE FKEYCOL " + filter;

        Set<String> existKeycols = new HashSet<>(keycols.size());
        try (DataSet dataSet = DB.queryDataSet("filterExistRecord", balanceTB.getDbRoute(),
            selectSql)) {
            int index = dataSet.getRowMeta().getFieldIndex("FKEYCOL");
            for (Row row : dataSet) {
                existKeycols.add(row.getString(index));
            }
        }
        return existKeycols;
    }

    public static int applyVer4ColList(String balName) {
        return RecordSplitUtil.applyVer4ColList(balName);
    }
}
