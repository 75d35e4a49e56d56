/*
 * Checks and repairs balance records of a BalanceTB in two ways: it recomputes each row's key
 * string from its key columns and compares stored quantities with totals rebuilt from active
 * snapshot rows. Public entry points branch on isRealBal or isPerBal. Data flows from ids to
 * keycols (getKeycols), then to stored rows (getBalQtyData) and snapshot rows with status A; a
 * union and grouped sum turns them into per-key differences, which are either reported as keycols
 * or written back as additive UPDATEs. Before summing, checkTempSyncSpData rejects keys with
 * pending temporary snapshot rows, and checkBalExpire re-reads the stored rows to reject data that
 * changed meanwhile. Period balances also run CalPerData, which chains opening and closing
 * quantities across periods; the rollback repairs hand off to BalManager.doReUpdate.
 */
package kd.bos.bal.business.repair;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.Collector;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.bal.business.archive.BalPerRecordSplitManager;
import kd.bos.bal.business.core.BalConfig;
import kd.bos.bal.business.core.BalInnerUtil;
import kd.bos.bal.business.core.BalManager;
import kd.bos.bal.common.QFUtil;
import kd.bos.biz.balance.model.BalReUpdateParam;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.balance.BizDataType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Stateless static helpers. Every database write happens inside a TX.requiresNew block that marks
 * rollback on any Throwable and rethrows it, so a failed step commits nothing.
 */
class RepairTaskUtil {

    /**
     * Prefix of the columns that carry snapshot-derived values in the period pipeline, e.g.
     * quantity column qty travels as sp_qty next to the stored qty.
     */
    private static final String SP_ = "sp_";
    /**
     * Name of the extra column that CalPerData fills to tell repairPerBalRecord how to write each
     * row; its values are the three constants below.
     */
    private static final String FLAG_HANDLE = "flag_handle";
    /**
     * Group has no stored record for that period (its summed id is 0): a new record with a fresh
     * id is inserted.
     */
    private static final int FLAG_HANDLE_ADD = 0;
    /**
     * Group maps to an existing record; its differences are added in place.
     */
    private static final int FLAG_HANDLE_UPDATE = 1;
    /**
     * Set only in reset mode when the end period changed: the stored row is deleted and rebuilt
     * under a new id.
     */
    private static final int FLAG_HANDLE_DEL = 2;

    /**
     * Read only: returns the ids whose stored keycol no longer matches the key rebuilt from the
     * current key column values. Ids that do not exist in the table are simply absent from the
     * result.
     */
    public static List<Object> checkBalKeyCol(BalanceTB bal, Collection<?> balIds) {
        List<Object> resultId = new ArrayList<>(balIds.size());
        List<String> keyCols = bal.getKeyCols();
        StringBuilder cols = new StringBuilder();
        cols.append("id");
        cols.append(',').append("keycol");
        cols.append(',').append(StringUtils.join(keyCols, ","));
        QFilter fs = new QFilter("id", "in", balIds);

        try (DataSet balData = QueryServiceHelper.queryDataSet("checkBalKeyCol", bal.getName(), cols.toString(),
            fs.toArray(), null);) {

            for (Row row : balData) {
                // BalInnerUtil.calKeyStr rebuilds the key from the row's key columns; any mismatch
                // with the stored keycol marks the row as stale.
                if (!BalInnerUtil.calKeyStr(row, keyCols).equals(row.getString("keycol"))) {
                    resultId.add(row.getLong("id"));
                }
            }
        }
        return resultId;
    }

    /**
     * Returns the keycols whose stored values disagree with snapshot totals. Null or empty input
     * yields an empty list, and so does a table that is neither kind.
     */
    public static List<String> checkSpDataSumBal(BalanceTB bal, List<?> balIds) {
        if (balIds == null || balIds.isEmpty()) {
            return Collections.emptyList();
        }
        if (bal.isRealBal()) {
            return checkSpDataSumRealBal(bal, balIds);
        } else if (bal.isPerBal()) {
            return checkSpDataSumPerBal(bal, balIds);
        }
        return Collections.emptyList();
    }

    /**
     * Rewrites stale keycols for the given ids; period and real balances handle key collisions
     * differently, as the two helpers show.
     */
    public static void repairBalKeyCol(BalanceTB bal, Collection<?> balIds) {
        if (balIds == null || balIds.isEmpty()) {
            return;
        }
        if (bal.isPerBal()) {
            repairPerBalKeyCol(bal, balIds);
        } else if (bal.isRealBal()) {
            repairRealBalKeyCol(bal, balIds);
        }

    }

    /**
     * Resolves ids to keycols first, because sums are rebuilt per keycol across all of its rows,
     * not per id.
     */
    public static void repairSpDataSumBal(BalanceTB bal, Collection<?> balIds) {
        List<String> keycols = getKeycols(bal, balIds);
        repairSpDataSumBalByKey(bal, keycols);
    }

    /**
     * Recomputes stored quantities for these keycols from the active snapshot rows, choosing the
     * real or period variant.
     */
    public static void repairSpDataSumBalByKey(BalanceTB bal, List<String> keycols) {
        if (bal.isRealBal()) {
            repairRealBalRecord(bal, keycols);
        } else if (bal.isPerBal()) {
            repairPerBalRecord(bal, keycols);
        }
    }

    /**
     * Re-applies one update rule to the given bill ids through BalManager.doReUpdate; the ids are
     * copied into a new HashSet, so repeated ids collapse.
     */
    public static void repair4rollBack(UpdateRule rule, Collection<?> billId) {
        BalReUpdateParam param = new BalReUpdateParam(new HashSet(billId), null, true);
        param.addReUpdateRules(rule);
        BalManager.doReUpdate(param);
    }

    /**
     * Same as the single-rule form, but registers every rule in one BalReUpdateParam so that a
     * single doReUpdate call covers them all.
     */
    public static void repair4rollBack(List<UpdateRule> rules, Collection<?> billId) {
        BalReUpdateParam param = new BalReUpdateParam(new HashSet(billId), null, true);
        param.addReUpdateRules(rules);
        BalManager.doReUpdate(param);
    }

    /**
     * Rebuilds snapshot data for the given bills under one rule with setEnableUpdatedFs on. A
     * disabled rule is refused with KDBizException before anything runs.
     */
    public static void repairBillCreateSpData(UpdateRule rule, Set<Object> billIds) {
        if (!rule.isEnable()) {
            throw new KDBizException(ResManager.loadKDString("规则不能是禁用的。", "RepairTaskUtil_0", "bos-biz-balance"));
        }
        BalReUpdateParam param = new BalReUpdateParam();
        param.setBillIds(billIds);
        param.addReUpdateRules(rule);
        param.setEnableUpdatedFs(true);
        BalManager.doReUpdate(param);
    }

    /**
     * Writes back the per-period differences from buildSpDataSumPerBalData. UPDATE rows get
     * additive SQL against their existing id. ADD and DEL rows get a new record, whose quantities
     * then receive the full recomputed values. Rows with a duplicated keycol and period are
     * deleted.
     */
    private static void repairPerBalRecord(BalanceTB bal, List<String> keycols) {
        Map<Long, String> duplicateData = new HashMap<>();
        // When the config forces XDB or the table is sharded, CalPerData replaces any row whose
        // end period changes instead of shifting the end period in place.
        boolean forceReSetCol = BalConfig.loadBalConfig(bal.getName()).isForceXDB() || DB.isSharded(bal.getTb());
        try (DataSet balData = buildSpDataSumPerBalData(bal, keycols, duplicateData, forceReSetCol);) {
            Set<String> checkCol =
                bal.getColsByDataType(BizDataType.INIT, BizDataType.IN, BizDataType.OUT, BizDataType.BAL,
                    BizDataType.YEAR_IN, BizDataType.YEAR_OUT);
            // Without reset mode, the end-period difference is applied by the same additive
            // UPDATE. In reset mode it is set directly on the replacement record in the DEL branch
            // below.
            if (!forceReSetCol) {
                checkCol.add(bal.getEndPeriodCol());
            }
            // One UPDATE per physical table suffix, each paired with its column list ending in id,
            // so parseQtyParam fills parameters in SQL order.
            Map<String, List<String>> updateQtySql = getUpdateQtySql(bal, checkCol);
            Map<String, List<Object[]>> sqlParams = initParamMap(updateQtySql.keySet(), keycols.size());
            String modifyTimeCol = bal.getModifyTimeCol();
            // Holds the ids whose values change, used for the modify-time stamp; it is null when
            // the table has no modify-time column, and TreeSet keeps the ids ascending and unique.
            TreeSet<Long> ids = modifyTimeCol == null ? null : new TreeSet<>();
            List<DynamicObject> balRecords = new ArrayList<>(16);
            TreeSet<Long> ids4Del = new TreeSet<>();
            // Highest stored id per keycol; buildNewBal uses that record as the source of
            // descriptive column values.
            Map<String, Long> keyIdMap = new HashMap<>(keycols.size());
            String endPeriodCol = bal.getEndPeriodCol();
            for (Row row : balData) {
                // Runs before id is replaced below, so only ids read from the data (stored ids or
                // 0) enter the map.
                buildKeyIdMap(row, keyIdMap);

                long id = row.getLong("id");
                int flagHandle = row.getInteger(FLAG_HANDLE);
                // ADD rows carry id 0 from the snapshot side. They get a global id, and the later
                // UPDATE adds the full recomputed values onto the new record.
                if (flagHandle == FLAG_HANDLE_ADD) {
                    id = getId();
                    balRecords.add(newBal(bal, id, row));
                } else if (flagHandle == FLAG_HANDLE_DEL) {
                    ids4Del.add(id);
                    id = getId();
                    DynamicObject balRecord = newBal(bal, id, row);
                    balRecord.set(endPeriodCol, row.getInteger(endPeriodCol));
                    balRecords.add(balRecord);
                } // 否则，更新存量数据

                // parseQtyParam may return null, and then no statement is queued for that table.
                // The last slot is overwritten with the target id to match the trailing fid
                // placeholder.
                for (Entry<String, List<String>> entry : updateQtySql.entrySet()) {
                    Object[] param = BalInnerUtil.parseQtyParam(row, entry.getValue(), checkCol);
                    if (param != null) {
                        param[param.length - 1] = id;
                        sqlParams.get(entry.getKey()).add(param);
                        if (ids != null) {
                            ids.add(id);
                        }
                    }
                }
            }
            // Fills the descriptive columns of the new records before they are saved inside the
            // transaction.
            buildNewBal(bal, balRecords, keyIdMap);
            // Stamps one shared timestamp on every touched id through an extra batch statement
            // keyed by fid.
            if (ids != null && ids.size() > 0) {
                StringBuilder updateMt = new StringBuilder();
                updateMt.append(" UPDATE ").append(bal.getTb()).append(" SET ")
                    .append(bal.getColFieldMap().get(modifyTimeCol));
                updateMt.append(" =? WHERE ").append("fid").append(" =? ");
                List<Object[]> mtParams = new ArrayList<>(ids.size());
                Date now = new Date();
                for (Long id : ids) {
                    mtParams.add(new Object[] {now, id});
                }
                sqlParams.put(updateMt.toString(), mtParams);
            }

            // 执行数据写入
            DBRoute db = bal.getDbRoute();
            // Order inside the transaction matters. Stale and duplicate rows are deleted first,
            // new records are saved next, and only then do the additive UPDATEs run, since some of
            // them target the ids just saved.
            try (TXHandle tx = TX.requiresNew("reSumQty")) {
                try {
                    // Duplicate rows were left out of the sums, so deleting them leaves one row
                    // per keycol and period, namely the one that received the corrected values.
                    ids4Del.addAll(duplicateData.keySet());
                    if (!ids4Del.isEmpty()) {
                        String delSql = "DELETE FROM " + bal.getTb() + " WHERE FID " + QFUtil.getIdsFilter(ids4Del);
                        DB.update(db, delSql);
                    }
                    if (!balRecords.isEmpty()) {
                        SaveServiceHelper.save(balRecords.toArray(new DynamicObject[0]));
                    }
                    for (Entry<String, List<Object[]>> entry : sqlParams.entrySet()) {
                        executeBatch(db, entry.getKey(), entry.getValue());
                    }
                } catch (Throwable e) {
                    tx.markRollback();
                    throw e;
                }
            }
        }
    }

    /**
     * Keeps the largest id seen per keycol, e.g. rows (K, 7), (K, 0), (K, 12) leave K mapped to
     * 12. An id of 0 is kept only until a larger id appears.
     */
    private static void buildKeyIdMap(Row row, Map<String, Long> keyIdMap) {
        String keycol = row.getString("keycol");
        Long id = row.getLong("id");
        Long mapId = keyIdMap.get(keycol);
        if (mapId == null || id > mapId) {
            keyIdMap.put(keycol, id);
        }
    }

    /**
     * For tables read per keycol: sums snapshot OCC quantities per keycol, subtracts the stored
     * values, and adds the difference to the stored data, keyed by keycol in the modify-time
     * stamp.
     */
    static void repairRealBalRecord(BalanceTB bal, List<String> keycols) {
        Set<String> qtyCols = bal.getColsByDataType(BizDataType.OCC);
        Map<String, String> colFieldMap = bal.getColFieldMap();

        DataSet balQtyData = null;
        try {
            // Read before the sync check and compared with a second read after the snapshot query,
            // so a balance that changes in between aborts the repair.
            balQtyData = getBalQtyData(bal, keycols, qtyCols);
            checkTempSyncSpData(bal, keycols);
            List<String> balCols = new ArrayList<>(qtyCols.size());
            List<String> spCols = new ArrayList<>(qtyCols.size());
            balCols.add("keycol");
            spCols.add(buildAs("fkeycol", "keycol"));
            // Both column lists are built in one loop over qtyCols, so they have the same columns
            // in the same order for the union below.
            for (String qtyCol : qtyCols) {
                // Stored quantities are negated while snapshot ones keep their sign, so the
                // grouped sum is snapshot minus stored; e.g. snapshot 30 and stored 25 give 5 to
                // add.
                balCols.add(buildAs("-" + qtyCol, qtyCol));
                spCols.add(buildAs(BalanceTB.parse2SnapName(colFieldMap.get(qtyCol)), qtyCol));
            }
            DBRoute db = bal.getDbRoute();
            SqlBuilder sql = new SqlBuilder();
            sql.append("SELECT").append(String.join(",", spCols)).append("FROM");
            sql.append(bal.getSnapshotTb()).append("WHERE");
            sql.appendIn("fkeycol", keycols.toArray());
            // Only snapshot rows with status A count toward the totals.
            sql.append("AND").append("fstatus=?", "A");
            DataSet spQtyData = DB.queryDataSet("reSumQty", db, sql);
            // The check iterates copy() rather than balQtyData, which is still needed for the
            // union below.
            checkBalExpire(balQtyData.copy(), getBalQtyData(bal, keycols, qtyCols));
            balQtyData = balQtyData.select(balCols.toArray(new String[0])).union(spQtyData);
            // Grouping on keycol alone yields one difference row for every keycol present on
            // either side.
            GroupbyDataSet groupData = balQtyData.groupBy(new String[] {"keycol"});
            for (String qty : qtyCols) {
                groupData = groupData.sum(qty);
            }
            balQtyData = groupData.finish();
            // Statements and their column lists come from BalanceTB.getUpdateQtySql rather than
            // from getUpdateQtySql in this class.
            Map<String, List<String>> updateQtySql = bal.getUpdateQtySql();
            // 封装sql
            Map<String, List<Object[]>> sqlParams = initParamMap(updateQtySql.keySet(), keycols.size());
            Object[] param = null;
            String modifyTimeCol = bal.getModifyTimeCol();
            // Keycols whose values change, used for the modify-time stamp; null when the table has
            // no such column.
            TreeSet<String> keys = modifyTimeCol == null ? null : new TreeSet<>();
            for (Row row : balQtyData) {

                for (Entry<String, List<String>> entry : updateQtySql.entrySet()) {
                    param = BalInnerUtil.parseQtyParam(row, entry.getValue(), qtyCols);
                    if (param != null) {
                        sqlParams.get(entry.getKey()).add(param);// 请注意，这里不能抽到外面
                        if (keys != null) {
                            keys.add(row.getString("keycol"));
                        }
                    }
                }
            }

            // The stamp is keyed by fkeycol here, because this path never reads ids from the
            // grouped data.
            if (keys != null && keys.size() > 0) {
                StringBuilder updateMt = new StringBuilder();
                updateMt.append(" UPDATE ").append(bal.getTb()).append(" SET ")
                    .append(bal.getColFieldMap().get(modifyTimeCol));
                updateMt.append(" =? WHERE ").append("fkeycol").append(" =? ");
                List<Object[]> mtParams = new ArrayList<>(keys.size());
                Date now = new Date();
                for (String key : keys) {
                    mtParams.add(new Object[] {now, key});
                }
                sqlParams.put(updateMt.toString(), mtParams);
            }

            try (TXHandle tx = TX.requiresNew("reSumQty")) {
                try {
                    for (Entry<String, List<Object[]>> entry : sqlParams.entrySet()) {
                        executeBatch(db, entry.getKey(), entry.getValue());
                    }
                } catch (Throwable e) {
                    tx.markRollback();
                    throw e;
                }
            }
        } finally {
            // Closes only the dataset last assigned to balQtyData.
            if (balQtyData != null) {
                balQtyData.close();
            }
        }
    }

    /**
     * Starts every statement with an empty parameter list, so executeBatch skips statements that
     * gained no rows.
     */
    private static Map<String, List<Object[]>> initParamMap(Set<String> sqls, int paramSize) {
        Map<String, List<Object[]>> sqlAndParams = new HashMap<>(sqls.size());
        for (String sql : sqls) {
            sqlAndParams.put(sql, new ArrayList<>(paramSize));
        }
        return sqlAndParams;
    }

    /**
     * A null list runs the statement once without parameters, an empty list runs nothing, and
     * anything else runs as one batch.
     */
    private static void executeBatch(DBRoute db, String sql, List<Object[]> param) {
        if (param == null) {
            DB.execute(db, sql);
        } else if (!param.isEmpty()) {
            DB.executeBatch(db, sql, param);
        }
    }

    /**
     * Ids for inserted records come from DB.genGlobalLongId.
     */
    private static long getId() {
        return DB.genGlobalLongId();
    }

    /**
     * Creates a blank record of the balance entity holding only id, keycol and period. buildNewBal
     * fills the descriptive columns, and the quantities arrive later through UPDATE.
     */
    private static DynamicObject newBal(BalanceTB bal, long id, Row row) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(bal.getName());
        record.set("id", id);
        record.set("keycol", row.getString("keycol"));
        String periodCol = bal.getPeriodCol();
        record.set(periodCol, row.getInteger(periodCol));
        return record;
    }

    /**
     * Copies MAIN, DIM, AUX, COVER and RDD column values from the highest-id stored record of the
     * same keycol into each new record. The query result is indexed by keycol, so keycol must be
     * among those columns, and the keycol must have a stored record.
     */
    private static void buildNewBal(BalanceTB bal, List<DynamicObject> balRecords, Map<String, Long> keyIdMap) {
        if (balRecords.isEmpty()) {
            return;
        }
        Set<Long> ids = new HashSet<>(8);
        for (DynamicObject record : balRecords) {
            ids.add(keyIdMap.get(record.getString("keycol")));
        }
        Set<String> cols =
            bal.getColsByDataType(BizDataType.MAIN, BizDataType.DIM, BizDataType.AUX, BizDataType.COVER, BizDataType.RDD);
        QFilter fs = new QFilter("id", "in", ids);
        DynamicObjectCollection infos =
            QueryServiceHelper.query(bal.getName(), String.join(",", cols), fs.toArray(), null);
        Map<String, DynamicObject> infoMap = new HashMap<>(infos.size());
        for (DynamicObject info : infos) {
            infoMap.put(info.getString("keycol"), info);
        }
        String modifyTimeCol = bal.getModifyTimeCol();
        Date now = new Date();
        for (DynamicObject balRecord : balRecords) {
            DynamicObject info = infoMap.get(balRecord.getString("keycol"));
            for (String col : cols) {
                balRecord.set(col, info.get(col));
            }
            if (modifyTimeCol != null) {
                balRecord.set(modifyTimeCol, now);
            }
        }
    }

    /**
     * Buckets columns by the table suffix from getColTbMap, so that columns stored in the same
     * physical table end up in one list and share one UPDATE.
     */
    private static void groupCols(BalanceTB bal, Map<String, List<String>> colsGroup, Collection<String> cols) {
        Map<String, String> colTbMap = bal.getColTbMap();
        for (String qtyCol : cols) {
            String tempTb = colTbMap.get(qtyCol);
            List<String> tempCols = colsGroup.computeIfAbsent(tempTb, k -> new ArrayList<>(16));
            tempCols.add(qtyCol);
        }
    }

    /**
     * For columns qty and amt with fields fqty and famt under one suffix, builds UPDATE tb+suffix
     * SET fqty=fqty+?, famt=famt+? WHERE fid=? paired with [qty, amt, id]. Values are added, never
     * assigned, so parameters must be differences.
     */
    private static Map<String, List<String>> getUpdateQtySql(BalanceTB bal, Set<String> checkCols) {
        Map<String, List<String>> colGroup = new HashMap<>(4);
        Map<String, List<String>> sqls = new HashMap<>(2);
        groupCols(bal, colGroup, checkCols);
        String suffix = null;
        List<String> cols = null;
        StringBuilder sql = null;
        Map<String, String> colFieldMap = bal.getColFieldMap();
        for (Entry<String, List<String>> entry : colGroup.entrySet()) {
            suffix = entry.getKey();
            cols = entry.getValue();
            sql = new StringBuilder(" UPDATE ");
            sql.append(bal.getTb()).append(suffix).append(" SET ");
            String field = null;
            int i = 0;
            for (String col : cols) {
                field = colFieldMap.get(col);
                if (i++ != 0) {
                    sql.append(",");
                }
                sql.append(field).append("=").append(field).append("+? ");
            }
            sql.append(" WHERE ").append("fid").append("=").append("? ");
            // Appends id to the grouped list so its last slot lines up with the fid placeholder;
            // the list is local to this call.
            cols.add("id");
            sqls.put(sql.toString(), cols);
        }
        return sqls;
    }

    /**
     * A period balance may hold several rows with one keycol, so no collision check is done. Every
     * stale row is updated by id, and each distinct pair of new and old key renames the snapshot
     * rows once.
     */
    private static void repairPerBalKeyCol(BalanceTB bal, Collection<?> balIds) {
        int size = balIds.size();
        List<String> keyCols = bal.getKeyCols();
        StringBuilder cols = new StringBuilder();
        cols.append("id");
        cols.append(',').append("keycol");
        cols.append(',').append(StringUtils.join(keyCols, ","));
        QFilter fs = new QFilter("id", "in", balIds);
        try (DataSet balanceData = QueryServiceHelper.queryDataSet("repairPerBalKeyCol", bal.getName(), cols.toString(),
            fs.toArray(), null);) {
            String key = null;
            String oldKey = null;
            List<Object[]> balParam = new ArrayList<>(size);
            List<Object[]> spParam = new ArrayList<>(size);
            Set<String> paramSet = new HashSet<>(size);
            for (Row row : balanceData) {
                key = BalInnerUtil.calKeyStr(row, keyCols);
                oldKey = row.getString("keycol");
                if (!key.equals(oldKey)) {
                    balParam.add(new Object[] {key, row.getLong("id")});
                    // New and old key are concatenated to dedupe pairs, so many period rows of one
                    // keycol produce a single snapshot rename.
                    if (paramSet.add(key + oldKey)) {
                        spParam.add(new Object[] {key, oldKey});
                    }
                }
            }
            batchUpdateKeyCol(bal, balParam, spParam);
        }
    }

    /**
     * Here a new keycol must belong to one row only. If two stale rows compute the same new key,
     * the later one is recorded as a conflict against the first row's id; rows already stored
     * under a new key are found later in checkExistKeyCol.
     */
    private static void repairRealBalKeyCol(BalanceTB bal, Collection<?> balIds) {
        int size = balIds.size();
        List<String> keyCols = bal.getKeyCols();
        StringBuilder cols = new StringBuilder();
        cols.append("id");
        cols.append(',').append("keycol");
        cols.append(',').append(StringUtils.join(keyCols, ","));
        List<Object[]> msgs = new ArrayList<>();
        QFilter fs = new QFilter("id", "in", balIds);
        try (DataSet balanceData = QueryServiceHelper.queryDataSet("repairRealBalKeyCol", bal.getName(),
            cols.toString(), fs.toArray(), null);) {
            String key = null;
            String oldKey = null;
            Map<String, Object> newKeyMap = new HashMap<>(size);
            // Old key per id, used to rename snapshot rows from the old key to the new one.
            Map<Object, String> oldKeyMap = new HashMap<>(size);
            Object id = null;
            Object existKeyId = null;
            for (Row row : balanceData) {
                key = BalInnerUtil.calKeyStr(row, keyCols);
                oldKey = row.getString("keycol");
                id = row.getLong("id");
                if (!key.equals(oldKey)) {
                    existKeyId = newKeyMap.get(key);
                    if (existKeyId != null) {
                        msgs.add(new Object[] {id, key, oldKey, existKeyId});
                    } else {
                        newKeyMap.put(key, id);
                        oldKeyMap.put(id, oldKey);
                    }
                }
            }
            if (!newKeyMap.isEmpty()) {
                batchUpdateKeyCol(bal, msgs, newKeyMap, oldKeyMap);
            }
        }
    }

    /**
     * Collects conflicts with stored rows, then throws if any conflict exists at all, so one
     * collision blocks the whole batch. Only without conflicts are the new keys written.
     */
    private static void batchUpdateKeyCol(BalanceTB bal, List<Object[]> msgs, Map<String, Object> newKeyMap,
        Map<Object, String> oldKeyMap) {
        Set<String> existKey = checkExistKeyCol(bal, msgs, newKeyMap, oldKeyMap);
        int len = newKeyMap.size() - existKey.size();
        List<Object[]> params = new ArrayList<>(len);
        List<Object[]> spParams = new ArrayList<>(len);
        String key = null;
        Object id = null;
        for (Entry<String, Object> entry : newKeyMap.entrySet()) {
            key = entry.getKey();
            if (!existKey.contains(key)) {
                id = entry.getValue();
                params.add(new Object[] {key, id});
                spParams.add(new Object[] {key, oldKeyMap.get(id)});
            }
        }
        // The RuntimeException carries the text from buildMsg; in that case nothing has been
        // updated.
        if (!msgs.isEmpty()) {
            String msg = buildMsg(msgs);
            throw new RuntimeException(msg);
        }
        batchUpdateKeyCol(bal, params, spParams);
    }

    /**
     * First line is a localized conflict notice, second a column caption, then one CRLF-separated
     * line per conflict in the form id,new key,old key,conflicting id.
     */
    private static String buildMsg(List<Object[]> msgs) {
        StringBuilder msg = new StringBuilder();
        msg.append(ResManager.loadKDString("修复KEYCOL时出现冲突,请根据日志先处理好冲突的KEYCOL", "RepairTaskUtil_1", "bos-biz-balance"));
        msg.append("\r\n");
        msg.append(ResManager.loadKDString("准备更新的ID，新计算的KEYCOL，历史的KEYCOL，冲突的ID。", "RepairTaskUtil_2", "bos-biz-balance"));
        for (Object[] info : msgs) {
            msg.append("\r\n");
            msg.append(StringUtils.join(info, ","));
        }
        return msg.toString();
    }

    /**
     * Any stored row already using one of the new keys makes that key unusable. Details are
     * appended only while fewer than 1000 messages exist, but every such key is still returned.
     */
    private static Set<String> checkExistKeyCol(BalanceTB bal, List<Object[]> msgs, Map<String, Object> newKeyMap,
        Map<Object, String> oldKeyMap) {
        Set<String> existKeys = new HashSet<>(newKeyMap.size());
        QFilter fs = new QFilter("keycol", "in", newKeyMap.keySet());
        try (DataSet datas = QueryServiceHelper.queryDataSet("getExsistKeyCol", bal.getName(), "keycol,id",
            fs.toArray(), null);) {
            String key = null;
            Object id = null;
            for (Row row : datas) {
                key = row.getString("keycol");
                existKeys.add(key);
                id = newKeyMap.get(key);
                if (msgs.size() < 1000) {
                    msgs.add(new Object[] {id, key, oldKeyMap.get(id), row.get("id")});
                }
            }
        }
        return existKeys;
    }

    /**
     * Params are [new key, id] and spParams are [new key, old key]. The balance rows are renamed
     * by fid and the snapshot rows by their old fkeycol in one new transaction, so both tables
     * change together or not at all. An empty params list does nothing.
     */
    private static void batchUpdateKeyCol(BalanceTB bal, final List<Object[]> params, final List<Object[]> spParams) {
        if (params.isEmpty()) {
            return;
        }
        try (TXHandle tx = TX.requiresNew("BAL_RECAL_KEYCOL")) {
            try {
                StringBuilder updateSql = new StringBuilder(" UPDATE ");
                updateSql.append(bal.getTb());
                updateSql.append(" SET ").append("fkeycol").append(" = ? WHERE ")
                    .append("fid").append(" = ? ");
                DB.executeBatch(bal.getDbRoute(), updateSql.toString(), params);
                updateSql = new StringBuilder(" UPDATE ");
                updateSql.append(bal.getSnapshotTb());
                updateSql.append(" SET ").append("fkeycol").append(" = ? WHERE ")
                    .append("fkeycol").append(" = ? ");
                DB.executeBatch(bal.getDbRoute(), updateSql.toString(), spParams);
            } catch (Throwable e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * Reports a keycol when any of its period rows has id 0 (snapshot data with no stored row for
     * that period) or a non-zero difference in end period or quantities. It also reports every
     * keycol with duplicated period rows. The Set removes repeats, and the returned list has no
     * set order.
     */
    private static List<String> checkSpDataSumPerBal(BalanceTB bal, List<?> balIds) {
        Set<String> result = new HashSet<>(balIds.size());
        List<String> keycols = getKeycols(bal, balIds);
        Map<Long, String> duplicateData = new HashMap<>();
        // reSetCol4XDB is false here, so the end-period difference stays in the data and counts
        // toward the check.
        try (DataSet balData = buildSpDataSumPerBalData(bal, keycols, duplicateData, false);) {
            // 快照合计数与 存量数据分组合计之后 应该是全0
            String[] checkCol = bal
                .getColsByDataType(BizDataType.ENDPER, BizDataType.INIT, BizDataType.IN, BizDataType.OUT,
                    BizDataType.BAL, BizDataType.YEAR_IN, BizDataType.YEAR_OUT)
                .toArray(new String[0]);
            for (Row row : balData) {
                long id = row.getLong("id");
                if (id == 0 || !isAllZero(row, checkCol)) {
                    result.add(row.getString("keycol"));
                }
            }
        }
        result.addAll(duplicateData.values());
        return new ArrayList<>(result);
    }

    /**
     * Builds, per keycol and period, the difference between values recomputed from snapshots and
     * the stored ones, plus a FLAG_HANDLE that tells the caller how to write it. A union and
     * grouped sum puts stored values in plain columns and snapshot totals in sp_ columns.
     * CalPerData then chains the sp_ values across periods, and the final select outputs sp_col
     * minus col. It also fills duplicateData with the ids of repeated rows, which are left out of
     * the sums.
     */
    private static DataSet buildSpDataSumPerBalData(BalanceTB bal, List<String> keycols,
        Map<Long, String> duplicateData, boolean reSetCol4XDB) {
        Map<String, String> colFieldMap = bal.getColFieldMap();
        String periodCol = bal.getPeriodCol();
        String endPeriodCol = bal.getEndPeriodCol();
        DBRoute db = bal.getDbRoute();
        // Only INIT, IN and OUT exist on snapshot rows; balance and yearly columns are derived
        // later in CalPerData.
        Set<String> spQtyCols =
            bal.getColsByDataType(BizDataType.INIT, BizDataType.IN, BizDataType.OUT);
        Set<String> appendQtyCols =
            bal.getColsByDataType(BizDataType.BAL, BizDataType.YEAR_IN, BizDataType.YEAR_OUT);
        List<String> balSelectCols = new ArrayList<>(spQtyCols.size() + appendQtyCols.size() + 2);
        balSelectCols.addAll(spQtyCols);
        balSelectCols.addAll(appendQtyCols);
        balSelectCols.add(periodCol);
        balSelectCols.add(endPeriodCol);

        List<String> spSelectCols = new ArrayList<>(spQtyCols.size() + 2);
        List<String> spQtyCols4Check = new ArrayList<>(spQtyCols.size());
        for (String qtyCol : spQtyCols) {
            String asCol = buildAs(BalanceTB.parse2SnapName(colFieldMap.get(qtyCol)), qtyCol);
            spSelectCols.add(asCol);
            spQtyCols4Check.add(qtyCol);
        }
        spSelectCols.add(buildAs("fkeycol", "keycol"));
        spSelectCols.add(buildAs(colFieldMap.get(periodCol), periodCol));
        SqlBuilder sql = new SqlBuilder();

        sql.append("SELECT").append(String.join(",", spSelectCols)).append("FROM");
        sql.append(bal.getSnapshotTb()).append("WHERE");
        sql.appendIn("fkeycol", keycols.toArray());
        sql.append("AND").append("fstatus=?", "A");
        // 如果是按业务期间过滤，需要将快照数据过滤掉
        int splitPeriod = BalPerRecordSplitManager.getSplitPeriod(bal);
        if (splitPeriod > 0) {
            sql.append("AND").append(colFieldMap.get(periodCol) + ">=?", splitPeriod);
        }
        Map<Long, Object[]> rowDataCollect = new HashMap<>(100);
        DataSet balData;
        RowMeta rowMeta;
        // The stored data's rowMeta is kept so the dataset can be rebuilt from the collected
        // arrays.
        try (DataSet tempBalData = getBalQtyData(bal, keycols, balSelectCols);) {
            rowMeta = tempBalData.getRowMeta();
            collectRowData(tempBalData, rowDataCollect, duplicateData, periodCol);
        }

        checkTempSyncSpData(bal, keycols);

        // Built before checkBalExpire, which removes entries from rowDataCollect as it compares.
        List<Object[]> balList = new ArrayList<>(rowDataCollect.size());
        for (Entry<Long, Object[]> entry : rowDataCollect.entrySet()) {
            // Duplicates are dropped because a group's id is a sum: two stored ids in one group
            // would add up to an id that matches neither row.
            if (!duplicateData.containsKey(entry.getKey())) {
                balList.add(entry.getValue());
            }
        }

        balData = Algo.create("buildSpDataSumPerBalData").createDataSet(balList, rowMeta);
        DataSet spData = DB.queryDataSet("reSumQty", db, sql);
        // Null snapshot quantities become zero, so the sums and the later BigDecimal arithmetic
        // see numbers.
        spData = spData.map(BalInnerUtil.getHandleNullMapFunc(spData.getRowMeta(), spQtyCols4Check));

        // Compares every collected row, duplicates included, with a fresh read; any changed, new
        // or missing row throws.
        checkBalExpire(rowDataCollect, getBalQtyData(bal, keycols, balSelectCols));

        int size = (spQtyCols.size() + appendQtyCols.size()) * 2 + 5;
        List<String> balCols = new ArrayList<>(size);
        List<String> spCols = new ArrayList<>(size);
        List<String> dValCols = new ArrayList<>(size);
        balCols.add("keycol");
        balCols.add(periodCol);
        spCols.add("keycol");
        spCols.add(periodCol);
        dValCols.add("keycol");
        dValCols.add(periodCol);

        // 处理ID
        balCols.add("id");
        // Snapshot rows contribute id 0, so a group's summed id is its stored id, or 0 when that
        // period has no stored row.
        spCols.add(asBalCol("0L", "id"));
        dValCols.add("id");
        // 处理结束期间
        balCols.add(endPeriodCol);
        // The sp_ end period starts at 0 on both sides and is filled by CalPerData.setEndPeriod;
        // the plain one keeps the stored end period.
        balCols.add(asSpCol("0", endPeriodCol));
        spCols.add(asBalCol("0", endPeriodCol));
        spCols.add(asSpCol("0", endPeriodCol));
        dValCols.add(getDValCol(endPeriodCol));
        // 处理期初数量与收入数量、发出数量
        for (String qtyCol : spQtyCols) {
            balCols.add(qtyCol);
            // For INIT, IN and OUT, stored rows put their value in col and 0.0 in sp_col, and
            // snapshot rows do the reverse. After the sum, col holds the stored value and sp_col
            // the snapshot total.
            balCols.add(asSpCol("0.0", qtyCol));
            spCols.add(asBalCol("0.0", qtyCol));
            spCols.add(asSpCol(qtyCol, qtyCol));
            dValCols.add(getDValCol(qtyCol));
        }
        // 处理其他数量：结存数量、年度收入数量、年度发出数量
        for (String qtyCol : appendQtyCols) {
            // Derived columns get 0.0 in sp_ from both sides; CalPerData computes them.
            balCols.add(qtyCol);
            balCols.add(asSpCol("0.0", qtyCol));
            spCols.add(asBalCol("0.0", qtyCol));
            spCols.add(asSpCol("0.0", qtyCol));
            dValCols.add(getDValCol(qtyCol));
        }
        spData = spData.select(spCols.toArray(new String[0]));
        balData = balData.select(balCols.toArray(new String[0]));
        // balCols and spCols were appended pairwise, so they list the same names in the same order
        // for the union.
        balData = balData.union(spData);
        String[] allCols = balData.getRowMeta().getFieldNames();
        GroupbyDataSet groupData = balData.groupBy(new String[] {"keycol", periodCol});
        // 合计
        for (String col : allCols) {
            if (!col.equals("keycol") && !col.equals(periodCol)) {
                groupData = groupData.sum(col);
            }
        }
        balData = groupData.finish();
        // 排序
        balData = balData.orderBy(new String[] {periodCol + " ASC"});
        // Adds FLAG_HANDLE as the constant expression 1; CalPerData overwrites it for each row.
        balData = balData.addField(String.valueOf(FLAG_HANDLE_UPDATE), FLAG_HANDLE);
        // CalPerData gets the meta that already includes the flag field, and its result keeps this
        // layout.
        rowMeta = balData.getRowMeta();
        // 按keycol分组计算：
        // 后一期间 期初数量 = 前一期间的结存数量
        // 结存数量 = 期初数量 + 收入数量 - 发出数量
        // 年度收入、发出数量按年度累计

        balData = balData.groupBy(new String[] {"keycol"}).reduceGroup(new CalPerData(rowMeta, bal, reSetCol4XDB));
        // 输出快照合计与存量数据的差值
        dValCols.add(FLAG_HANDLE);
        // Final layout is keycol, period, id, the end-period difference, one difference per
        // quantity column, and flag; e.g. sp_qty 15 and stored qty 12 output qty 3.
        balData = balData.select(dValCols.toArray(new String[0]));
        return balData;
    }

    /**
     * Stores each row as an array keyed by id, and records in idKeycol every id whose keycol plus
     * period string repeats an earlier row. The first row seen stays; e.g. keycol K with period
     * 202301 read twice lists only the second id.
     */
    private static void collectRowData(DataSet balData, Map<Long, Object[]> rowDataCollect,
        Map<Long, String> idKeycol, String periodCol) {
        RowMeta rowMeta = balData.getRowMeta();
        int idIdx = rowMeta.getFieldIndex("id");
        int keyIdx = rowMeta.getFieldIndex("keycol");
        int periodIdx = rowMeta.getFieldIndex(periodCol);
        Set<String> keycolPeriodStr = new HashSet<>(100);
        for (Row row : balData) {
            Long id = row.getLong(idIdx);
            rowDataCollect.put(id, RowUtil.toArray(row));
            // （keycol，期间）重复
            String keyCol = row.getString(keyIdx);
            String str = keyCol + row.getInteger(periodIdx);
            if (!keycolPeriodStr.add(str)) {
                idKeycol.put(id, keyCol);
            }
        }
    }

    /**
     * Computes the same snapshot-minus-stored difference as repairRealBalRecord, but only returns
     * the keycols with a non-zero OCC difference, in grouped-data order.
     */
    static List<String> checkSpDataSumRealBal(BalanceTB bal, List<?> balIds) {
        List<String> keycols = getKeycols(bal, balIds);
        Set<String> qtyCols = bal.getColsByDataType(BizDataType.OCC);
        Map<String, String> colFieldMap = bal.getColFieldMap();

        DataSet balQtyData = null;
        try {

            balQtyData = getBalQtyData(bal, keycols, qtyCols);
            // 先检查以下keycol下的快照表数据，是否有fsync=1的数据，有的话，就返回错误提示。
            checkTempSyncSpData(bal, keycols);
            List<String> balCols = new ArrayList<>(qtyCols.size());
            List<String> spCols = new ArrayList<>(qtyCols.size());
            balCols.add("keycol");
            spCols.add(buildAs("fkeycol", "keycol"));
            List<String> spQtyCols4Check = new ArrayList<>(qtyCols.size());
            for (String qtyCol : qtyCols) {
                balCols.add(buildAs("-" + qtyCol, qtyCol));
                String asCol = buildAs(BalanceTB.parse2SnapName(colFieldMap.get(qtyCol)), qtyCol);
                spCols.add(asCol);
                spQtyCols4Check.add(qtyCol);
            }

            DBRoute db = bal.getDbRoute();
            SqlBuilder sql = new SqlBuilder();
            sql.append("SELECT").append(String.join(",", spCols)).append("FROM");
            sql.append(bal.getSnapshotTb()).append("WHERE");
            sql.appendIn("fkeycol", keycols.toArray());
            sql.append("AND").append("fstatus=?", "A");
            DataSet spQtyData = DB.queryDataSet("reSumQty", db, sql);
            // 重新处理一下快照表查询出来的数据，为null的数量都补充成0
            spQtyData = spQtyData.map(BalInnerUtil.getHandleNullMapFunc(spQtyData.getRowMeta(), spQtyCols4Check));
            checkBalExpire(balQtyData.copy(), getBalQtyData(bal, keycols, qtyCols));
            balQtyData = balQtyData.select(balCols.toArray(new String[0])).union(spQtyData);
            GroupbyDataSet groupData = balQtyData.groupBy(new String[] {"keycol"});
            for (String qty : qtyCols) {
                groupData = groupData.sum(qty);
            }
            balQtyData = groupData.finish();
            String[] checkZeros = qtyCols.toArray(new String[0]);
            List<String> result = new ArrayList<>(8);
            for (Row row : balQtyData) {
                // compareTo-based zero test, so a value such as 0.00 still counts as balanced.
                if (!isAllZero(row, checkZeros)) {
                    result.add(row.getString("keycol"));
                }
            }
            return result;
        } finally {

            if (balQtyData != null) {
                balQtyData.close();
            }
        }
    }

    /**
     * Plain SQL on the balance table by fid. Period balances can have several ids sharing one
     * keycol, so the list may repeat values; unknown ids add nothing.
     */
    private static List<String> getKeycols(BalanceTB bal, Collection<? extends Object> balIds) {
        List<String> keycols = new ArrayList<>(balIds.size());

        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT").append("fkeycol").append("FROM").append(bal.getTb()).append("WHERE").appendIn("fid",
                balIds.toArray());

        try (DataSet data = DB.queryDataSet("getKeycols", bal.getDbRoute(), sql);) {
            for (Row row : data) {
                keycols.add(row.getString("fkeycol"));
            }
        }
        return keycols;
    }

    /**
     * Throws KDBizException naming the first matching key when any temporary snapshot row for
     * these keys still has fsync 1; callers run it before summing.
     */
    private static void checkTempSyncSpData(BalanceTB bal, List<String> keycols) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT TOP 1 ").append("fkeycol").append("FROM").append(bal.getTmpSnapshotTb());
        sql.append("WHERE").appendIn("fkeycol", keycols.toArray());
        sql.append("AND").append("fsync=?", "1");
        try (DataSet data = DB.queryDataSet("checkAndFilter", bal.getDbRoute(), sql);) {
            if (data.hasNext()) {
                String key = data.next().getString(0);
                throw new KDBizException(ResManager.loadKDString("余额数据正在更新中，无法动态合计正确，请间隔几分钟后再重试，keycol={0}。",
                    "RepairTaskUtil_3", "bos-biz-balance", key));
            }
        }

    }

    /**
     * Builds a select expression with an alias, e.g. buildAs("-qty", "qty") gives "-qty qty".
     */
    private static String buildAs(String col, String asCol) {
        return col + " " + asCol;
    }

    /**
     * Captures the old rows by id, then compares them with the fresh read through the map form.
     */
    private static void checkBalExpire(DataSet balQtyData, DataSet balQtyDataNew) {
        Map<Long, Object[]> rowData = new HashMap<>(100);
        // 记录旧余额
        for (Row row : balQtyData) {
            rowData.put(row.getLong("id"), RowUtil.toArray(row));
        }
        checkBalExpire(rowData, balQtyDataNew);

    }

    /**
     * Removes each fresh row's id from rowData. A missing id (new row) or different values
     * (changed row) fails, and ids left over (deleted rows) fail too. The map is consumed by this
     * call.
     */
    private static void checkBalExpire(Map<Long, Object[]> rowData, DataSet balQtyDataNew) {
        boolean expire = false;
        for (Row row : balQtyDataNew) {
            Long id = row.getLong("id");
            Object[] val = rowData.remove(id);
            if (val == null || !valEquals(val, RowUtil.toArray(row))) {
                expire = true;
                break;
            }
        }
        if (expire || !rowData.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("余额数据正在更新中，请过几分钟后再重试。", "RepairTaskUtil_4",
                "bos-biz-balance"));
        }
    }

    /**
     * compareTo ignores scale, so 0.00 counts as zero; values are expected to be non-null, which
     * the null-to-zero mapping upstream supplies.
     */
    private static boolean isAllZero(Row row, String[] cols) {
        for (String col : cols) {
            if (row.getBigDecimal(col).compareTo(BigDecimal.ZERO) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Positional, null-safe comparison. BigDecimal.equals also compares scale, so 1.0 and 1.00
     * count as different. Both arrays come from the same query shape.
     */
    private static boolean valEquals(Object[] val, Object[] newVal) {
        for (int i = 0; i < val.length; i++) {
            if (val[i] != null && !val[i].equals(newVal[i]) || newVal[i] != null && !newVal[i].equals(val[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads the requested columns plus id and keycol for these keycols; for period balances, rows
     * before a positive split period are skipped. Null quantity columns become zero, while other
     * columns such as periods stay as read.
     */
    private static DataSet getBalQtyData(BalanceTB bal, List<String> keycols, Collection<String> balSelectCols) {
        String selectCols = String.join(",", balSelectCols) + ",id,keycol";
        QFilter fs = new QFilter("keycol", "in", keycols);
        if (bal.isPerBal()) {
            int splitPeriod = BalPerRecordSplitManager.getSplitPeriod(bal);
            if (splitPeriod > 0) {
                fs.and(new QFilter(bal.getPeriodCol(), ">=", splitPeriod));
            }
        }
        DataSet data =
            QueryServiceHelper.queryDataSet("reSumQty", bal.getName(), selectCols, fs.toArray(), null);

        data = data.map(BalInnerUtil.getHandleNullMapFunc(data.getRowMeta(), filterQtyCols(bal, balSelectCols)));
        return data;
    }

    /**
     * Keeps only quantity-type columns, so null mapping never touches the period or end-period
     * columns.
     */
    private static List<String> filterQtyCols(BalanceTB bal, Collection<String> balSelectCols) {
        Set<String> cols = bal.getColsByDataType(BizDataType.OCC, BizDataType.INIT, BizDataType.IN, BizDataType.OUT,
            BizDataType.BAL, BizDataType.YEAR_IN, BizDataType.YEAR_OUT);
        return balSelectCols.stream().filter(col -> cols.contains(col)).collect(Collectors.toList());
    }

    /**
     * @param defVal
     * @param col
     * @return defVal as sp_col
     */
    private static String asSpCol(String defVal, String col) {
        // E.g. asSpCol("0.0", "qty") gives "0.0 sp_qty".
        return defVal + " " + SP_ + col;
    }

    private static String asSpCol(String col) {
        // Bare sp_ name used by CalPerData for index lookups, e.g. qty becomes sp_qty.
        return SP_ + col;
    }

    /**
     * @param defVal
     * @param col
     * @return defVal as col
     */
    private static String asBalCol(String defVal, String col) {
        // E.g. asBalCol("0L", "id") gives "0L id", a constant long 0 under the name id.
        return defVal + " " + col;
    }

    /**
     * @param col
     * @return (sp_col - col) as col
     */
    private static String getDValCol(String col) {
        // E.g. getDValCol("qty") gives "sp_qty-qty qty", the recomputed value minus the stored
        // one.
        return SP_ + col + "-" + col + " " + col;
    }

    /**
     * Reduce function run once per keycol group. It rebuilds the sp_ opening, closing, end-period
     * and yearly values period by period, sets each row's flag, and emits all rows in the input
     * layout.
     */
    private static class CalPerData extends ReduceGroupFunctionWithCollector {

        private static final long serialVersionUID = 2735272525180497811L;

        /**
         * Input and output layout; every index below is resolved against it.
         */
        private RowMeta rowMeta;
        /**
         * Indexes of the sp_ INIT columns; idxQtyIn, idxQtyOut and idxQtyBal are parallel to it by
         * position.
         */
        private int[] idxQty;
        private int[] idxQtyIn;
        private int[] idxQtyOut;
        private int[] idxQtyBal;
        private int[] idxQtyYearIn;
        /**
         * For each yearly-in slot, the index of the paired sp_ IN column; read only where
         * idxQtyYearIn is not -1.
         */
        private int[] idxQtyIn4Year;
        private int[] idxQtyYearOut;
        private int[] idxQtyOut4Year;
        private int idxPeriod;
        private int idxEndPeriod;
        /**
         * Index of the stored end period, compared with the recomputed sp_ one in reset mode.
         */
        private int idxEndPeriodOfBal;
        // 需要强制重置的数量列索引，仅在reSetCol4XDB时设置
        private int[] idxReSetCols;
        private int idxId;
        private int idxFlag;

        /**
         * Stores rowMeta before buildIdx, because every index lookup reads it.
         */
        public CalPerData(RowMeta rowMeta, BalanceTB bal, boolean reSetCol4XDB) {
            this.rowMeta = rowMeta;
            buildIdx(bal, reSetCol4XDB);
        }

        /**
         * Resolves columns by naming convention: for an INIT column qty it looks up sp_qty,
         * sp_qty_in, sp_qty_out and sp_qty_bal in the row meta.
         */
        private void buildIdx(BalanceTB bal, boolean reSetCol4XDB) {
            String periodCol = bal.getPeriodCol();
            String endPeriodCol = bal.getEndPeriodCol();
            idxPeriod = rowMeta.getFieldIndex(periodCol);
            idxEndPeriod = rowMeta.getFieldIndex(asSpCol(endPeriodCol));
            idxEndPeriodOfBal = rowMeta.getFieldIndex(endPeriodCol);
            String[] qtys = bal.getColsByDataType(BizDataType.INIT).toArray(new String[0]);
            int len = qtys.length;
            idxQty = new int[len];
            idxQtyIn = new int[len];
            idxQtyOut = new int[len];
            idxQtyBal = new int[len];

            for (int i = 0; i < len; i++) {
                idxQty[i] = rowMeta.getFieldIndex(asSpCol(qtys[i]));
                idxQtyIn[i] = rowMeta.getFieldIndex(asSpCol(qtys[i] + "_in"));
                idxQtyOut[i] = rowMeta.getFieldIndex(asSpCol(qtys[i] + "_out"));
                idxQtyBal[i] = rowMeta.getFieldIndex(asSpCol(qtys[i] + "_bal"));
            }
            // 年度数量根据对应的收入、发出数量重新累计
            Set<String> yearInCols = bal.getColsByDataType(BizDataType.YEAR_IN);
            int colsSize = yearInCols.size();
            if (colsSize > 0) {
                idxQtyYearIn = new int[colsSize];
                idxQtyIn4Year = new int[colsSize];
                int i = 0;
                // A yearly-in column named after an INIT column plus _yearin, e.g. qty_yearin,
                // takes its totals from that column's sp_ in index.
                for (String yearInCol : yearInCols) {
                    int idx = findIdx(qtys, yearInCol, "_yearin");
                    // When no INIT column matches, the slot is -1 and the column is left as it is.
                    if (idx == -1) {
                        idxQtyYearIn[i] = -1;
                    } else {
                        idxQtyYearIn[i] = rowMeta.getFieldIndex(asSpCol(yearInCol));
                        idxQtyIn4Year[i] = idxQtyIn[idx];
                    }
                    i += 1;
                }
            }

            // Yearly-out columns pair the same way, using the _yearout suffix and the out index.
            Set<String> yearOutCols = bal.getColsByDataType(BizDataType.YEAR_OUT);
            colsSize = yearOutCols.size();
            if (colsSize > 0) {
                idxQtyYearOut = new int[colsSize];
                idxQtyOut4Year = new int[colsSize];
                int i = 0;
                for (String yearOutCol : yearOutCols) {
                    int idx = findIdx(qtys, yearOutCol, "_yearout");
                    if (idx == -1) {
                        idxQtyYearOut[i] = -1;
                    } else {
                        idxQtyYearOut[i] = rowMeta.getFieldIndex(asSpCol(yearOutCol));
                        idxQtyOut4Year[i] = idxQtyOut[idx];
                    }
                    i += 1;
                }
            }

            idxFlag = rowMeta.getFieldIndex(FLAG_HANDLE);
            idxId = rowMeta.getFieldIndex("id");
            // Reset indexes point at the stored (non-sp_) columns, so zeroing them turns the final
            // difference into the full recomputed value.
            if (reSetCol4XDB) {
                String[] cols =
                    bal.getColsByDataType(BizDataType.ENDPER, BizDataType.INIT, BizDataType.IN, BizDataType.OUT,
                        BizDataType.BAL, BizDataType.YEAR_IN, BizDataType.YEAR_OUT)
                        .toArray(new String[0]);
                int[] idxs = new int[cols.length];
                for (int i = 0; i < cols.length; i++) {
                    idxs[i] = rowMeta.getFieldIndex(cols[i]);
                }
                idxReSetCols = idxs;
            }
        }

        /**
         * Returns the position in qtys of the INIT column whose name plus suffix equals yearCol,
         * or -1 if none matches.
         */
        private int findIdx(String[] qtys, String yearCol, String suffixYear) {
            int len = qtys.length;
            for (int i = 0; i < len; i++) {
                if (yearCol.equals(qtys[i] + suffixYear)) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public RowMeta getResultRowMeta() {
            // The output layout equals the input layout, because rows are modified in place.
            return this.rowMeta;
        }

        /**
         * Sets sp_ balance to sp_ opening plus sp_ in minus sp_ out for each INIT column, e.g. 10
         * + 5 - 2 = 13.
         */
        private void setBalQty(Object[] data) {
            int len = idxQty.length;
            for (int i = 0; i < len; i++) {
                BigDecimal qty =
                    (BigDecimal)DataType.convertValue(DataType.BigDecimalType, data[idxQty[i]]);
                BigDecimal qtyIn =
                    (BigDecimal)DataType.convertValue(DataType.BigDecimalType, data[idxQtyIn[i]]);
                BigDecimal qtyOut =
                    (BigDecimal)DataType.convertValue(DataType.BigDecimalType, data[idxQtyOut[i]]);
                data[idxQtyBal[i]] = qty.add(qtyIn).subtract(qtyOut);
            }
        }

        /**
         * Adds the previous row's sp_ balance onto the current sp_ opening, so row i-1 must
         * already have its balance computed; e.g. a previous balance of 13 and a snapshot opening
         * of 0 give an opening of 13.
         */
        private void setInitQty(List<Object[]> datas, int row) {
            Object[] currentRow = datas.get(row);
            Object[] preRow = datas.get(row - 1);
            int len = idxQty.length;
            for (int i = 0; i < len; i++) {
                currentRow[idxQty[i]] = ((BigDecimal)DataType.convertValue(DataType.BigDecimalType,
                    currentRow[idxQty[i]]))
                    .add((BigDecimal)DataType.convertValue(DataType.BigDecimalType,
                        preRow[idxQtyBal[i]]));
            }
        }

        /**
         * For each row in order: flag ADD when the id is 0, otherwise UPDATE; chain the opening
         * from the previous balance (skipped for the first row); compute the balance; add to the
         * year totals. After all rows are read, end periods are set, and each row gets its year
         * totals and optional reset before output.
         */
        @Override
        public void reduce(Iterator<Row> it, Collector ct) {
            List<Object[]> datas = new ArrayList<>(60);
            // 记录年度收入数量和发出数量
            Map<Integer, BigDecimal[]> yearInDatas = idxQtyYearIn == null ? null : new HashMap<>(8);
            Map<Integer, BigDecimal[]> yearOutDatas = idxQtyYearOut == null ? null : new HashMap<>(8);
            int i = 0;
            while (it.hasNext()) {
                Object[] data = RowUtil.toArray(it.next());
                // The group sum of id is the stored id, or 0 when only snapshot rows existed for
                // that period.
                long id = (Long)DataType.convertValue(DataType.LongType, data[idxId]);
                data[idxFlag] = id == 0 ? FLAG_HANDLE_ADD : FLAG_HANDLE_UPDATE;
                datas.add(data);
                if (i != 0) {
                    // 除第一行，其余都基于上行的结余，计算期初数量
                    setInitQty(datas, i);
                }
                setBalQty(data);
                sumYearData(yearInDatas, yearOutDatas, data);
                i++;
            }
            // Needs all rows first, since each end period comes from the next row.
            setEndPeriod(datas);
            // 设置年度收发数量
            for (Object[] rowData : datas) {
                // Year totals are written only after the whole group is summed, so every period of
                // a year carries the full-year total; e.g. in 5 for 202301 and in 3 for 202302 put
                // 8 on both rows.
                setYearData(yearInDatas, yearOutDatas, rowData);
                // Runs after setEndPeriod, because the reset compares the recomputed end period.
                reSetQtyCol4XDB(rowData);
                ct.collect(rowData);
            }

        }

        /**
         * True when the recomputed sp_ end period differs from the stored one; both are converted
         * to Integer first.
         */
        private boolean endPeriodNotEquals(Object[] rowData) {
            return (Integer)DataType.convertValue(DataType.IntegerType, rowData[idxEndPeriod])
                - (Integer)DataType.convertValue(DataType.IntegerType, rowData[idxEndPeriodOfBal]) != 0;
        }

        /**
         * Active only when reset indexes exist. The comparison runs before the stored columns, end
         * period included, are zeroed, so it still sees the stored value.
         */
        private void reSetQtyCol4XDB(Object[] rowData) {
            if (idxReSetCols != null) {
                // 合计后的期末期间与存量数据的期末期间不一致时，清零存量数量列
                if (endPeriodNotEquals(rowData)) {
                    for (int idxReSetCol : idxReSetCols) {
                        rowData[idxReSetCol] = 0;
                    }
                    // 强制标记为要删除的。
                    rowData[idxFlag] = FLAG_HANDLE_DEL;
                }
            }
        }

        /**
         * Each row ends where the next row's period begins, and the last row gets 999999; e.g.
         * periods 202301, 202303, 202306 get 202303, 202306, 999999.
         */
        private void setEndPeriod(List<Object[]> datas) {
            int len = datas.size();
            for (int i = 0; i < len; i++) {
                Object[] data = datas.get(i);
                if (i == len - 1) {
                    data[idxEndPeriod] = 999999;
                } else {
                    data[idxEndPeriod] = datas.get(i + 1)[idxPeriod];
                }
            }
        }

        /**
         * Truncates a period to its year bucket by integer division, e.g. 202307 becomes 202300.
         */
        private Integer parseYearInfo(Object val) {
            return (Integer)DataType.convertValue(DataType.IntegerType, val) / 100 * 100;
        }

        /**
         * Writes the totals for the row's year into its sp_ yearly columns. The maps exist
         * whenever the index arrays do, and sumYearData has already created an entry for every
         * year seen.
         */
        private void setYearData(Map<Integer, BigDecimal[]> yearInDatas,
            Map<Integer, BigDecimal[]> yearOutDatas, Object[] rowData) {
            Integer year = null;
            if (idxQtyYearIn != null) {
                year = parseYearInfo(rowData[idxPeriod]);
                BigDecimal[] yearInData = yearInDatas.get(year);
                int len = idxQtyYearIn.length;
                for (int i = 0; i < len; i++) {
                    if (idxQtyYearIn[i] >= 0) {
                        rowData[idxQtyYearIn[i]] = yearInData[i];
                    }
                }
            }

            if (idxQtyYearOut != null) {
                year = year == null ? parseYearInfo(rowData[idxPeriod]) : year;
                BigDecimal[] yearOutData = yearOutDatas.get(year);
                int len = idxQtyYearOut.length;
                for (int i = 0; i < len; i++) {
                    if (idxQtyYearOut[i] >= 0) {
                        rowData[idxQtyYearOut[i]] = yearOutData[i];
                    }
                }
            }

        }

        /**
         * A fresh zero array per year, so years never share accumulators.
         */
        private BigDecimal[] initYearQty(int len) {
            BigDecimal[] zeroData = new BigDecimal[len];
            for (int i = 0; i < len; i++) {
                zeroData[i] = BigDecimal.ZERO;
            }
            return zeroData;
        }

        /**
         * Adds the row's sp_ in and sp_ out values to the totals of its year, creating the year's
         * entry on first use; slots marked -1 are skipped.
         */
        private void sumYearData(Map<Integer, BigDecimal[]> yearInDatas,
            Map<Integer, BigDecimal[]> yearOutDatas, Object[] rowData) {
            Integer year = null;
            if (idxQtyYearIn != null && yearInDatas != null) {
                year = parseYearInfo(rowData[idxPeriod]);
                BigDecimal[] yearInData =
                    yearInDatas.computeIfAbsent(year, key -> initYearQty(idxQtyYearIn.length));
                int len = idxQtyYearIn.length;
                for (int i = 0; i < len; i++) {
                    if (idxQtyYearIn[i] >= 0) {
                        yearInData[i] =
                            yearInData[i]
                                .add((BigDecimal)DataType.convertValue(DataType.BigDecimalType,
                                    rowData[idxQtyIn4Year[i]]));
                    }
                }
            }
            if (idxQtyYearOut != null && yearOutDatas != null) {
                year = year == null ? parseYearInfo(rowData[idxPeriod]) : year;
                BigDecimal[] yearOutData =
                    yearOutDatas.computeIfAbsent(year, key -> initYearQty(idxQtyYearOut.length));
                int len = idxQtyYearOut.length;
                for (int i = 0; i < len; i++) {
                    if (idxQtyYearOut[i] >= 0) {
                        yearOutData[i] =
                            yearOutData[i]
                                .add((BigDecimal)DataType.convertValue(DataType.BigDecimalType,
                                    rowData[idxQtyOut4Year[i]]));
                    }
                }
            }

        }
    }
}
