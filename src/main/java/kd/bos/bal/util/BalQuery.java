/*
 * Reads balance-table rows and folds in pending quantity deltas from the table's temporary
 * snapshot, so negative-stock checks see quantities that include changes not yet written to the
 * balance table. For real-time balances, it finds the keycols that a transaction touched, queries
 * balance rows and snapshot rows for those keys, and tags each side with a data-type flag. It then
 * unions them and reduces each keycol group with RealBalQtyReduceFunc. Period balances work the
 * same way, but keycols are grouped by their smallest snapshot period and merged with
 * PerBalQtyReduceFunc. Other public methods return snapshot change rows for a transaction or for
 * bills, optionally joined to balance columns, and report through a 60-second distributed cache
 * whether asynchronous balance updates are finished.
 */
package kd.bos.bal.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.bal.common.BalUtil;
import kd.bos.bal.common.QFUtil;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.IBalance;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.balance.BizDataType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.annotation.SdkPublic;

import org.apache.commons.lang3.StringUtils;

/**
 * 余额表查询类，来获取快照差异数据，合并库存数据
 */
@SdkPublic
public class BalQuery {
    private static final String EQ = "=?";

    /**
     * 查询负库存检查使用的余额数据（仅支持即时余额表）
     *
     * @param balName     余额表名
     * @param balFs       余额表数据范围过滤条件
     * @param selectCols  查询列
     * @return 合并快照差异后的余额数据
     */
    public static DataSet getBalData4NegativeCheck(String balName, QFilter balFs, String... selectCols) {
        // Delegates to getBalData, which throws KDBizException unless balName is a real-time
        // balance table; balFs picks both the balance rows and the keycols whose snapshot deltas
        // get merged.
        return getBalData(balName, balFs, selectCols);
    }

    /**
     * 根据事务ID，查询负库存检查需要使用的库存信息
     *
     * @param txId           事务ID
     * @param bal            余额表
     * @param selectCols     查询列
     * @return 合并快照差异后的余额数据
     */
    public static DataSet getBalData4NegativeCheck(long txId, BalanceTB bal, String... selectCols) {
        // Passing null shardTxs means snapshot rows are only taken when freadtype is '1'.
        return getBalData4NegativeCheck(txId, bal, null, selectCols);
    }

    /**
     * 根据事务ID和分片事务shardTxs，查询负库存检查需要使用的库存信息
     *
     * @param txId           事务ID
     * @param bal            余额表
     * @param shardTxs       分片事务
     * @param selectCols     查询列
     * @return 合并快照差异后的余额数据
     */
    public static DataSet getBalData4NegativeCheck(long txId, BalanceTB bal, Set<Long> shardTxs, String... selectCols) {
        BalLogUtil.info("BalQuery.getBalData4NegativeCheck start : txId = {},bal={},shardTxs={}", txId, bal.getName(), shardTxs);
        // The varargs are copied into a mutable set because both branches add keycol (and the
        // period branch adds period columns) before querying; a null array becomes an empty set.
        Set<String> selectColSet = parse2Set(selectCols);
        // Period balances are checked first; a table that is neither period nor real-time ends in
        // KDBizException.
        if (bal.isPerBal()) {
            return getPerBalData4NegativeCheck(txId, bal, shardTxs, selectColSet);
        }
        if (bal.isRealBal()) {
            return getRealBalData4NegativeCheck(txId, bal, shardTxs, selectColSet);
        }
        throw new KDBizException("bal type is not real or period");
    }

    /**
     * Both the balance query and the snapshot query are limited to keycols touched by transaction
     * txId; selected columns that are not occupation columns come from the balance table
     * unchanged.
     */
    private static DataSet getRealBalData4NegativeCheck(long txId, BalanceTB bal, Set<Long> shardTxs, Set<String> selectCols) {
        // keycol must be selected because the merge groups balance and snapshot rows on it.
        selectCols.add("keycol");
        Set<String> allOccQty = bal.getOccCols();
        // Only selected columns that are also occupation columns receive snapshot deltas; with
        // none selected there is no key lookup and no snapshot data.
        List<String> qtyCols = filterQtyCols(allOccQty, selectCols);
        //txId<0时，不走对比快照的优化逻辑
        Object[] keyColIn = (txId >= 0L && !qtyCols.isEmpty()) ? getKeycolIn(bal, txId, qtyCols).toArray() : new Object[0];
        // spData stays null when nothing matched, and mergeQtys4RealBal then returns balData as
        // queried.
        DataSet spData = (!qtyCols.isEmpty() && keyColIn.length != 0) ? getSpDataByArr(bal, keyColIn, qtyCols, shardTxs) : null;
        // An empty key list turns into the never-true filter "1" = 2, so the result is an empty
        // DataSet with the selected columns rather than the whole table; for example txId = -1
        // gives keyColIn length 0 and therefore no rows.
        QFilter where = keyColIn.length == 0 ? new QFilter("1", "=", 2) : new QFilter("keycol", "in", keyColIn);
        DataSet balData = QueryServiceHelper.queryDataSet("getBalData4NegativeCheck", bal.getName(), StringUtils.join(selectCols, ","), where.toArray(), null);
        balData = mergeQtys4RealBal(balData, spData, qtyCols);
        return balData;
    }

    /**
     * Returns null instead of an empty DataSet when txId is negative, when no initial-type
     * quantity column is selected, or when the transaction left no matching snapshot keys; callers
     * must handle null.
     */
    private static DataSet getPerBalData4NegativeCheck(long txId, BalanceTB bal,
                                                       Set<Long> shardTxs,
                                                       Set<String> selectCols) {
        if (txId < 0L) {
            return null;
        }
        selectCols.add("keycol");
        // The period column is added so both balance and snapshot rows carry it into
        // PerBalQtyReduceFunc.
        selectCols.add(bal.getPeriodCol());
        Set<String> allInitQty = bal.getColsByDataType(BizDataType.INIT);
        // Selecting an initial-type column directly (e.g. "qty") sets the full mode; only when
        // none is selected do "<col>_bal" selections (e.g. "qty_bal") switch to balance-only mode.
        List<String> qtyInitCols = filterQtyCols(allInitQty, selectCols);
        // Stays true only when the columns were found through their "_bal" names; direct
        // selections win, and "_bal" names are then not inspected.
        boolean isOnlyBalQty = true;
        if (qtyInitCols.isEmpty()) {
            for (String initQty : allInitQty) {
                if (selectCols.contains(initQty + "_bal")) {
                    qtyInitCols.add(initQty);
                }
            }
        } else {
            isOnlyBalQty = false;
        }
        if (qtyInitCols.isEmpty()) {
            return null;
        }
        // Adjusts the balance query columns to match the chosen mode before any query runs.
        reBuildSelectCols(selectCols, qtyInitCols, isOnlyBalQty);
        // Keys are grouped by their earliest snapshot period so each group's balance rows are read
        // from that period onward.
        Map<Integer, Set<String>> keyColGroup = getPerKeycolIn(bal, txId, qtyInitCols);
        if (keyColGroup.isEmpty()) {
            return null;
        }

        DataSet spData = buildPerBalSpData(bal, keyColGroup, qtyInitCols, isOnlyBalQty, shardTxs);
        DataSet balData = buildPerBalData(bal, keyColGroup, selectCols);
        if (balData != null) {
            // balData is non-null here because keyColGroup has at least one entry, so
            // buildPerBalData ran at least one query.
            balData = mergeQtys4PerBal(bal, balData, spData, qtyInitCols, isOnlyBalQty);
        }

        return balData;
    }

    /**
     * In balance-only mode each initial column keeps just its "_bal" form; otherwise all four
     * forms are selected, e.g. qty gives qty, qty_in, qty_out and qty_bal.
     */
    private static void reBuildSelectCols(Set<String> selectCols, List<String> qtyInitCols, boolean
            onlyBalQty) {
        if (onlyBalQty) {
            for (String qtyInitCol : qtyInitCols) {
                selectCols.remove(qtyInitCol);
                selectCols.remove(qtyInitCol + "_in");
                selectCols.remove(qtyInitCol + "_out");
                selectCols.add(qtyInitCol + "_bal");
            }
        } else {
            for (String qtyInitCol : qtyInitCols) {
                selectCols.add(qtyInitCol);
                selectCols.add(qtyInitCol + "_in");
                selectCols.add(qtyInitCol + "_out");
                selectCols.add(qtyInitCol + "_bal");
            }
        }
    }

    private static DataSet mergeQtys4PerBal(BalanceTB bal, DataSet balData, DataSet spData, List<String> qtyInitCols,
                                            boolean onlyBalQty) {
        if (spData != null) {
            // Snapshot rows carry the base, _in and _out columns, so balance-only data gets
            // zero-valued copies of them to keep the two sides union-compatible; two initial
            // columns add six fields.
            if (onlyBalQty) {
                int size = qtyInitCols.size() * 3;
                List<String> addBalCols = new ArrayList<>(size);
                List<String> addBalColExprs = new ArrayList<>(size);
                for (String qtyInitCol : qtyInitCols) {
                    addBalCols.add(qtyInitCol);
                    addBalColExprs.add("0");
                    addBalCols.add(qtyInitCol + "_in");
                    addBalColExprs.add("0");
                    addBalCols.add(qtyInitCol + "_out");
                    addBalColExprs.add("0");
                }
                balData = balData.addFields(addBalColExprs.toArray(new String[0]), addBalCols.toArray(new String[0]));
            }
            String periodCol = bal.getPeriodCol();
            String[] balDataCols = balData.getRowMeta().getFieldNames();
            Set<String> spDataCols = getSpDataCols(spData);
            String[] spCols = new String[balDataCols.length];
            // Names are lowercased with Locale.ENGLISH on both sides so matching ignores case and
            // the default locale; a balance column absent from the snapshot, such as qty_bal, is
            // selected as "null qty_bal".
            for (int i = 0, len = balDataCols.length; i < len; i++) {
                balDataCols[i] = balDataCols[i].toLowerCase(Locale.ENGLISH);
                spCols[i] = spDataCols.contains(balDataCols[i]) ? balDataCols[i] : "null " + balDataCols[i];
            }
            // Reorders snapshot columns into the exact balance column order, which union requires.
            spData = spData.select(spCols);
            // The flag column tells PerBalQtyReduceFunc which rows come from the snapshot and
            // which from the balance table.
            spData = spData.addField(String.valueOf(PerBalQtyReduceFunc.DATA_SP), PerBalQtyReduceFunc.DATA_TYPE_FLAG);
            balData = balData.addField(String.valueOf(PerBalQtyReduceFunc.DATA_BAL), PerBalQtyReduceFunc.DATA_TYPE_FLAG);
            balData = balData.union(spData);
            // The reduce function receives the row meta taken after the union, so its field
            // indexes include the flag column.
            balData = balData.groupBy(new String[]{"keycol"}).reduceGroup(
                    new PerBalQtyReduceFunc(balData.getRowMeta(), qtyInitCols, periodCol, onlyBalQty));
        }
        return balData;
    }

    /**
     * Runs one query per distinct earliest period and unions the results; it returns null only for
     * an empty map.
     */
    private static DataSet buildPerBalData(BalanceTB bal, Map<Integer, Set<String>> keyColGroup,
                                           Set<String> selectCols) {
        String selectColStr = StringUtils.join(selectCols, ",");
        DataSet balData = null;
        for (Map.Entry<Integer, Set<String>> entry : keyColGroup.entrySet()) {
            // Keys {A,B} with earliest period 5 and {C} with 7 give two queries: keycol in (A,B)
            // with period >= 5, and keycol in (C) with period >= 7.
            QFilter fs = new QFilter("keycol", "in", entry.getValue()).and(bal.getPeriodCol(), ">=",
                    entry.getKey());
            DataSet tempData = QueryServiceHelper.queryDataSet("buildPerBalData",
                    bal.getName(), selectColStr,
                    fs.toArray(), null);
            if (balData == null) {
                balData = tempData;
            } else {
                balData = balData.union(tempData);
            }
        }
        return balData;
    }

    /**
     * Snapshot deltas do not depend on period, so all grouped keys are flattened into one set for
     * a single snapshot query.
     */
    private static DataSet buildPerBalSpData(BalanceTB bal, Map<Integer, Set<String>> keyColGroup,
                                             List<String> qtyCols, boolean isOnlyBalQty, Set<Long> shardTxs) {
        Set<String> keycols = new HashSet<>();
        for (Set<String> keycolSet : keyColGroup.values()) {
            keycols.addAll(keycolSet);
        }

        return getPerSpDataByArr(bal, keycols, qtyCols, shardTxs);
    }

    /**
     * Builds the map from earliest period to keycols for transaction txId by reading the temporary
     * snapshot table through physical field names from getColFieldMap.
     */
    private static Map<Integer, Set<String>> getPerKeycolIn(BalanceTB bal, long txId, List<String> qtyInitCols) {
        Map<String, String> colFieldMap = bal.getColFieldMap();
        String periodCol = colFieldMap.get(bal.getPeriodCol());
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT ").append("fkeycol").append(',').append(periodCol);
        sql.append(" FROM ").append(bal.getTmpSnapshotTb());
        // txId is a long, so it is written straight into the SQL text.
        sql.append(" WHERE ").append("fupdatetime").append(" = ").append(txId);
        // With synchronous updates a row qualifies if any base or _in snapshot value is below zero
        // or any _out value is above zero; otherwise only rows with freadtype '1' qualify.
        if (bal.isSyncUpdate()) {
            if (!qtyInitCols.isEmpty()) {
                List<String> qtyCols = new ArrayList<>(qtyInitCols.size() * 3);
                for (String qtyCol : qtyInitCols) {
                    qtyCols.add(BalanceTB.parse2SnapName(colFieldMap.get(qtyCol)) + "< 0");
                    qtyCols.add(BalanceTB.parse2SnapName(colFieldMap.get(qtyCol + "_in")) + "< 0");
                    qtyCols.add(BalanceTB.parse2SnapName(colFieldMap.get(qtyCol + "_out")) + "> 0");
                }
                sql.append(" AND (").append(StringUtils.join(qtyCols, " OR ")).append(") ");
            }
        } else {
            sql.append(" AND ").append("freadtype").append("='").append("1").append("' ");
        }
        Map<Integer, Set<String>> groupResult = new HashMap<>(2);
        // Grouping by fkeycol with min(period) gives each key one row holding its earliest period;
        // try-with-resources closes the DataSet.
        try (DataSet datas = DB.queryDataSet("getKeycolIn", bal.getDbRoute(), sql.toString()).groupBy(new String[]{"fkeycol"}).min(
                periodCol).finish()) {
            RowMeta rowMeta = datas.getRowMeta();
            int keycolIdx = rowMeta.getFieldIndex("fkeycol");
            int periodIdx = rowMeta.getFieldIndex(periodCol);
            for (Row row : datas) {
                Integer period = row.getInteger(periodIdx);
                // Inverts the rows into period to key-set, so keys sharing a minimum period share
                // one balance query.
                groupResult.computeIfAbsent(period, k -> new HashSet<>()).add(row.getString(keycolIdx));
            }
        }
        return groupResult;
    }

    /**
     * Duplicates collapse and order is lost, so the column order of later queries follows the
     * HashSet.
     */
    private static Set<String> parse2Set(String[] selectCols) {
        Set<String> cols = new HashSet<>(8);
        if (selectCols != null) {
            for (String col : selectCols) {
                cols.add(col);
            }
        }
        return cols;
    }

    /**
     * Returns the distinct keycols that transaction txId wrote to the temporary snapshot; under
     * synchronous updates only rows with at least one negative value in a requested quantity
     * column count.
     */
    private static Set<Object> getKeycolIn(BalanceTB bal, long txId, List<String> qtyCols) {
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT ").append("fkeycol");
        sql.append(" FROM ").append(bal.getTmpSnapshotTb());
        sql.append(" WHERE ").append("fupdatetime").append(" = ").append(txId);
        if (bal.isSyncUpdate()) {
            if (!qtyCols.isEmpty()) {
                String[] qtys = qtyCols.toArray(new String[0]);
                Map<String, String> colFieldMap = bal.getColFieldMap();
                for (int i = 0, len = qtys.length; i < len; i++) {
                    qtys[i] = BalanceTB.parse2SnapName(colFieldMap.get(qtys[i])) + "< 0";
                }
                sql.append(" AND (").append(StringUtils.join(qtys, " OR ")).append(") ");
            }
        } else {
            sql.append(" AND ").append("freadtype").append("='").append("1").append("' ");
        }
        // The DataSet is closed on return; keys are read as strings into a set, so repeated
        // keycols appear once.
        try (DataSet datas = DB.queryDataSet("getKeycolIn", bal.getDbRoute(), sql.toString())) {
            Set<Object> keys = new HashSet<>(256);
            for (Row row : datas) {
                keys.add(row.getString("fkeycol"));
            }
            return keys;
        }
    }

    /**
     * Returns the selected columns that appear in targetQtyCols, in the set's iteration order;
     * matching is exact and case-sensitive, and null selectCols yields an empty list.
     */
    private static List<String> filterQtyCols(Set<String> targetQtyCols, Set<String> selectCols) {
        List<String> qtyCols = new ArrayList<>(8);
        if (selectCols != null) {
            for (String col : selectCols) {
                if (targetQtyCols.contains(col)) {
                    qtyCols.add(col);
                }
            }
        }
        return qtyCols;
    }

    /**
     * 查询余额表数据，并合并快照差异
     *
     * @param balName   余额表
     * @param balFs     数据范围过滤条件
     * @param selectCols 查询列
     * @return 合并后的余额数据
     */
    private static DataSet getBalData(String balName, QFilter balFs, String... selectCols) {
        BalanceTB tb = BalanceTB.getBalanceTB(balName);
        if (!tb.isRealBal()) {
            throw new KDBizException("kd.bos.bal.util.BalQuery.getBalData only support real bal");
        }

        Set<String> selectColSet = parse2Set(selectCols);
        // keycol is always selected so the merge can group on it, even if the caller did not
        // request it.
        selectColSet.add("keycol");

        // 过滤计算列
        DataSet spData = null;
        // Only occupation columns get snapshot deltas; with none selected, spData stays null and
        // the balance data is returned as queried.
        List<String> qtyCols = filterQtyCols(tb.getOccCols(), selectColSet);
        if (!qtyCols.isEmpty()) {
            // Keycols matching balFs are streamed and sent to the snapshot in batches of 1000 to
            // keep each IN list bounded; 2500 keys give batches of 1000, 1000 and 500.
            int batch = 1000;
            List<String> keycols = new ArrayList<>(batch);
            try (DataSet keycolData = QueryServiceHelper.queryDataSet("getBalKeyCol", balName,
                    "keycol", balFs.toArray(), null)) {
                for (Row row : keycolData) {
                    keycols.add(row.getString("keycol"));
                    if (keycols.size() >= batch) {
                        // The first batch starts spData and each later batch is unioned onto it.
                        spData = (spData == null) ? getSpData(tb, keycols, qtyCols) : spData.union(getSpData(tb, keycols, qtyCols));
                        keycols.clear();
                    }
                }
            }
            // Flushes the final partial batch left after the loop ends.
            if (!keycols.isEmpty()) {
                spData = (spData == null) ? getSpData(tb, keycols, qtyCols) : spData.union(getSpData(tb, keycols, qtyCols));
            }
        }

        String cols = StringUtils.join(selectColSet, ',');
        // The balance query reuses balFs, so its rows and the snapshot batches cover the same
        // keycols.
        DataSet balData = QueryServiceHelper.queryDataSet("getBalData", balName, cols, balFs.toArray(), null);
        balData = mergeQtys4RealBal(balData, spData, qtyCols);
        return balData;
    }

    /**
     * Lowercased with Locale.ENGLISH so comparisons with balance column names ignore case.
     */
    private static Set<String> getSpDataCols(DataSet spData) {
        Set<String> spDataCols = new HashSet<>(16);
        String[] cols = spData.getRowMeta().getFieldNames();
        for (String col : cols) {
            spDataCols.add(col.toLowerCase(Locale.ENGLISH));
        }
        return spDataCols;
    }

    /**
     * A null spData means nothing to merge; otherwise snapshot columns are reordered to the
     * balance order, and any missing column becomes a null of the same name, before merging.
     */
    private static DataSet mergeQtys4RealBal(DataSet balData, DataSet spData, List<String> qtyCols) {
        if (spData != null) {
            String[] balDataCols = balData.getRowMeta().getFieldNames();
            Set<String> spDataCols = getSpDataCols(spData);
            String[] spCols = new String[balDataCols.length];
            for (int i = 0, len = balDataCols.length; i < len; i++) {
                balDataCols[i] = balDataCols[i].toLowerCase(Locale.ENGLISH);
                spCols[i] = spDataCols.contains(balDataCols[i]) ? balDataCols[i] : "null " + balDataCols[i];
            }
            spData = spData.select(spCols);
            balData = mergeSpQtys(balData, spData, "keycol", qtyCols);
        }
        return balData;
    }

    /**
     * reduce计算合并balData,spData两个数据集，统一keyCol下的数量列的合并计算
     *
     * @param balData  余额数据
     * @param spData   快照数据
     * @param groupKey 分组列
     * @param qtyCols  数量列
     * @return balData与spData合并计算后的结果
     */
    public static DataSet mergeSpQtys(DataSet balData, DataSet spData, String groupKey, List<String> qtyCols) {
        spData = spData.addField(String.valueOf(RealBalQtyReduceFunc.DATA_SP), RealBalQtyReduceFunc.DATA_TYPE_FLAG);
        balData = balData.addField(String.valueOf(RealBalQtyReduceFunc.DATA_BAL), RealBalQtyReduceFunc.DATA_TYPE_FLAG);
        balData = balData.union(spData);
        balData = balData.groupBy(new String[]{groupKey}).reduceGroup(
                new RealBalQtyReduceFunc(balData.getRowMeta(), qtyCols));
        return balData;
    }

    /**
     * Null shardTxs restricts snapshot rows to freadtype '1'.
     */
    private static DataSet getSpData(BalanceTB tb, List<String> keycols, List<String> qtyCols) {
        return getSpDataByArr(tb, keycols.toArray(), qtyCols, null);
    }

    /**
     * Each quantity is read from its snapshot column and aliased to its logical name so the result
     * lines up with balance columns; an empty or null key array produces the never-true "1!=1" and
     * an empty result.
     */
    private static DataSet getSpDataByArr(BalanceTB tb, Object[] keycols, List<String> qtyCols, Set<Long> shardTxs) {
        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT ").append("fkeycol").append(" ").append("keycol");
        Map<String, String> colsMap = tb.getColFieldMap();
        for (String qtyCol : qtyCols) {
            sql.append(",").append(BalanceTB.parse2SnapName(colsMap.get(qtyCol))).append(" ").append(qtyCol);
        }
        sql.append(" FROM ").append(tb.getTmpSnapshotTb()).append(" WHERE ");
        if (keycols == null || keycols.length == 0) {
            sql.append(" 1!=1 ");
        } else {
            sql.appendIn("fkeycol", keycols);
        }
        // With shard transactions, rows written by those transactions are also included even if
        // freadtype is not '1'.
        if (shardTxs != null && !shardTxs.isEmpty()) {
            sql.append(" AND (").append("freadtype").append("='1' OR ");
            sql.append("fupdatetime").append(QFUtil.getIdsFilter(shardTxs)).append(") ");
        } else {
            sql.append(" AND ").append("freadtype").append("='1' ");
        }
        return DB.queryDataSet("getSpData", tb.getDbRoute(), sql);
    }

    private static void appendPerBalQtyCol(SqlBuilder sql, Map<String, String> colsMap, String qtyCol) {
        // Aliases the snapshot column back to the logical name so the result lines up with the
        // balance columns.
        sql.append(",").append(BalanceTB.parse2SnapName(colsMap.get(qtyCol))).append(" ").append(qtyCol);
    }

    //查询指定keycol在临时快照表中的期间及数量列（含_in、_out）
    private static DataSet getPerSpDataByArr(BalanceTB tb, Set<String> keycols,
                                             List<String> qtyCols, Set<Long> shardTxs) {
        Map<String, String> colsMap = tb.getColFieldMap();
        // The physical period field is selected but aliased back to the logical period name used
        // by the balance query.
        String periodCol = colsMap.get(tb.getPeriodCol());
        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT ").append("fkeycol").append(" ").append("keycol");
        sql.append(", ").append(periodCol).append(" ").append(tb.getPeriodCol());
        for (String qtyCol : qtyCols) {
            appendPerBalQtyCol(sql, colsMap, qtyCol);
            appendPerBalQtyCol(sql, colsMap, qtyCol + "_in");
            appendPerBalQtyCol(sql, colsMap, qtyCol + "_out");
        }
        sql.append(" FROM ").append(tb.getTmpSnapshotTb()).append(" WHERE ");
        // There is no empty-key guard here; callers pass keys from a non-empty group map.
        sql.appendIn("fkeycol", keycols.toArray());
        if (shardTxs != null && !shardTxs.isEmpty()) {
            sql.append(" AND (").append("freadtype").append("='1' OR ");
            sql.append("fupdatetime").append(QFUtil.getIdsFilter(shardTxs)).append(") ");
        } else {
            sql.append(" AND ").append("freadtype").append("='1' ");
        }
        return DB.queryDataSet("getSpData", tb.getDbRoute(), sql);
    }

    /**
     * 构建快照表查询列：单据信息列、keycol、更新规则及数量列
     *
     * @param bal     余额表
     * @param qtyCols 库存列
     */
    private static List<String> buildSelectCols(BalanceTB bal, Collection<String> qtyCols) {
        // Six fixed columns identify the bill, entry, key and update rule; each quantity column
        // follows, read from its snapshot name through BalUtil.buildColExpr with the logical name.
        List<String> selectCols = new ArrayList<>(qtyCols.size() + 2);
        selectCols.add("fbillid billid");
        selectCols.add("fbillno billno");
        selectCols.add("fentryid entryid");
        selectCols.add("fentryseq entryseq");
        selectCols.add("fkeycol keycol");
        selectCols.add("fupdateruleid updaterule");
        Map<String, String> colMap = bal.getColFieldMap();
        for (String qtycol : qtyCols) {
            selectCols.add(BalUtil.buildColExpr(BalanceTB.parse2SnapName(colMap.get(qtycol)), qtycol));
        }
        return selectCols;
    }


    /**
     * 根据事务ID查询临时快照表中的变更数据
     *
     * @param txId    事务ID
     * @param bal     余额表
     * @param qtyCols 库存列
     */
    private static DataSet getBalUpdateInfo(long txId, BalanceTB bal, Collection<String> qtyCols) {
        // Returns every temporary snapshot row written by transaction txId, with no freadtype
        // filter, and binds txId as a parameter.
        List<String> selectCols = buildSelectCols(bal, qtyCols);
        String select = StringUtils.join(selectCols, ",");
        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT").append(select).append("FROM");
        sql.append(bal.getTmpSnapshotTb());
        sql.append("WHERE").append("fupdatetime=?", txId);
        return DB.queryDataSet("getBalUpdateInfo", bal.getDbRoute(), sql);
    }


    /**
     * 查询单据在快照表（状态为A）及临时快照表中的变更数据
     *
     * @param bal        余额表
     * @param billEntity 单据
     * @param billIds    单据id
     * @param qtyCols    库存列
     */
    private static DataSet getBalUpdateInfo(BalanceTB bal, String billEntity,
                                            Collection<Object> billIds, Collection<String> qtyCols) {
        // Only real-time balances are supported; anything else throws KDBizException.
        if (!bal.isRealBal()) {
            throw new KDBizException("bal must be real type");
        }
        List<String> selectCols = buildSelectCols(bal, qtyCols);
        String select = StringUtils.join(selectCols, ",");
        // The same bill filter is reused for both the permanent and the temporary snapshot
        // queries.
        SqlBuilder where = new SqlBuilder();
        where.append("WHERE").append("fbillname=?", billEntity);
        where.append("AND").appendIn("fbillid", billIds.toArray());
        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT").append(select).append("FROM");
        sql.append(bal.getSnapshotTb()).appendSqlBuilder(where);
        // The status 'A' condition applies only to the permanent snapshot table; temporary rows
        // for the bills are taken regardless.
        sql.append("AND").append("fstatus=?", "A");

        DataSet spData = DB.queryDataSet("getBalUpdateInfo", bal.getDbRoute(), sql);
        sql = new SqlBuilder();
        sql.append("SELECT").append(select).append("FROM");
        sql.append(bal.getTmpSnapshotTb()).appendSqlBuilder(where);
        DataSet tempSpData = DB.queryDataSet("getBalUpdateInfo", bal.getDbRoute(), sql);

        // Both queries use the same column list, which lets them be unioned.
        spData = spData.union(tempSpData);
        return spData;
    }

    /**
     * 获取单据对应的余额表更新信息
     *
     * @param balEntity  余额表
     * @param billEntity 单据
     * @param billIds    单据id
     * @param balCols    获取数据列（数量列+关联列）
     * @return 参数为空时返回null
     */
    public static DataSet getBalUpdatedInfo4SerialNo(String balEntity,
                                                     String billEntity,
                                                     Collection<Object> billIds,
                                                     List<String> balCols) {
        // A blank balance or bill entity, or a null or empty id collection, returns null.
        if (StringUtils.isAnyBlank(balEntity, billEntity) || billIds == null || billIds.isEmpty()) {
            return null;
        }
        if (balCols == null) {
            // A null balCols becomes empty, so only the fixed bill and key columns are selected.
            balCols = Collections.emptyList();
        }
        BalanceTB bal = BalanceTB.getBalanceTB(balEntity);
        Set<String> allQtyCols = bal.getColsByDataType(BizDataType.OCC);
        Set<String> qtyCols = new HashSet<>(8);
        Set<String> selectBalCols = new HashSet<>(balCols.size());
        // Names are lowercased, then split into occupation quantity columns (read from the
        // snapshot) and other columns (joined from the balance table).
        for (String col : balCols) {
            col = col.toLowerCase(Locale.ENGLISH);
            if (allQtyCols.contains(col)) {
                qtyCols.add(col);
            } else {
                selectBalCols.add(col);
            }
        }
        // keycol already comes from the snapshot, so it is not fetched again from the balance
        // table.
        selectBalCols.remove("keycol");
        DataSet spData = getBalUpdateInfo(bal, billEntity, billIds, qtyCols);

        if (!selectBalCols.isEmpty()) {
            // Only when extra balance columns are requested does SpJoinBalReduceGroupFunc process
            // all snapshot rows, with balEntity and those columns.
            spData = spData.reduceGroup(new SpJoinBalReduceGroupFunc(spData.getRowMeta(),
                    balEntity, selectBalCols));
        }
        return spData;
    }

    /**
     * 根据事务ID获取余额表更新信息
     *
     * @param txId       事务ID
     * @param bal        余额表
     * @param balQtyCols 余额表数量列
     * @param balCols    余额表关联列
     * @return 更新信息
     */
    public static DataSet getBalUpdatedInfo(long txId, BalanceTB bal,
                                            Collection<String> balQtyCols,
                                            Collection<String> balCols) {
        Set<String> selectBalCols = null;
        // Null quantity columns mean only the fixed bill and key columns are read from the
        // snapshot.
        Collection<String> qtyCols = balQtyCols == null ? Collections.emptyList() : balQtyCols;
        if (balCols == null) {
            selectBalCols = Collections.emptySet();
        } else {
            // Requested columns are lowercased, and keycol and the quantity columns are dropped so
            // they are not fetched twice.
            selectBalCols = new HashSet<String>(balCols.size());
            for (String balCol : balCols) {
                selectBalCols.add(balCol.toLowerCase(Locale.ENGLISH));
            }
            selectBalCols.remove("keycol");
            selectBalCols.removeAll(qtyCols);
        }

        DataSet spData = getBalUpdateInfo(txId, bal, qtyCols);
        if (!selectBalCols.isEmpty()) {
            spData = spData.reduceGroup(new SpJoinBalReduceGroupFunc(spData.getRowMeta(),
                    bal.getName(), selectBalCols));
        }
        return spData;
    }

    /**
     * 根据事务ID获取即时余额表的更新信息，数量列取全部占用列
     *
     * @param txId       事务ID
     * @param bal        余额表
     * @param balCols    关联列
     * @return 更新信息
     */
    public static DataSet getBalUpdatedInfo4ReserveTrans(long txId,
                                                         BalanceTB bal,
                                                         List<String> balCols) {
        if (!bal.isRealBal()) {
            throw new KDBizException("bal must be real type");
        }
        // Every occupation column of the table is used as a quantity column.
        return getBalUpdatedInfo(txId, bal, bal.getColsByDataType(BizDataType.OCC), balCols);
    }

    /**
     * 获取单据对应的余额表更新信息，按billid、entryid、keycol汇总数量列
     *
     * @param balEntity  余额表
     * @param billEntity 单据
     * @param billIds    单据id
     * @param balCols    关联列
     * @return 参数为空时返回null
     */
    public static DataSet getBalUpdatedInfo4ReserveTrans(String balEntity,
                                                         String billEntity,
                                                         Collection<Object> billIds,
                                                         List<String> balCols) {
        if (StringUtils.isAnyBlank(balEntity, billEntity) || billIds == null || billIds.isEmpty()) {
            return null;
        }
        Set<String> selectBalCols = null;
        BalanceTB bal = BalanceTB.getBalanceTB(balEntity);
        // Every occupation column is summed, whatever the caller requested.
        Set<String> qtyCols = bal.getColsByDataType(BizDataType.OCC);
        if (balCols == null) {
            selectBalCols = Collections.emptySet();
        } else {
            selectBalCols = new HashSet<String>(balCols.size());
            for (String balCol : balCols) {
                selectBalCols.add(balCol.toLowerCase(Locale.ENGLISH));
            }
            selectBalCols.remove("keycol");
            selectBalCols.removeAll(qtyCols);
        }
        DataSet spData = getBalUpdateInfo(bal, billEntity, billIds, qtyCols);
        // Several snapshot rows for the same bill, entry and keycol collapse into one; rows with
        // qty 3 and -1 for entry E and key K become one row with qty 2.
        GroupbyDataSet groupData = spData.groupBy(new String[]{"billid", "entryid", "keycol"});
        for (String qtycol : qtyCols) {
            groupData = groupData.sum(qtycol);
        }
        spData = groupData.finish();
        if (!selectBalCols.isEmpty()) {
            spData = spData.reduceGroup(new SpJoinBalReduceGroupFunc(spData.getRowMeta(),
                    balEntity, selectBalCols));
        }
        return spData;
    }

    /**
     * Queried on IBalance.BAL_DB with FOPFLAG, as the last of the three checks in
     * queryUpdateComplete.
     */
    private static final String ASYNC_INFO_TB = "T_BAL_UPDATING";

    /**
     * 给定余额表和当前单据路由,判断余额表的更新是否完成。
     * 依次查询临时异步信息表、异步信息表、更新中任务表是否还有对应数据。
     * 结果缓存60秒。
     *
     * @param bal 待查询余额表
     * @param routeOfBill 当前单据路由
     * @param opFlag  操作标识
     * @return 没有待更新返回true,存在待更新返回false
     *
     **/
    public static boolean isUpdateComplete(BalanceTB bal, DBRoute routeOfBill, int opFlag) {
        // The cache key combines the table name, bill route key and opFlag, so each combination is
        // cached separately.
        String key = "check_" + bal.getName() + "_" + routeOfBill.getRouteKey() + "_" + opFlag;

        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache("bal");
        String cacheVal = (String) cache.get(key);
        // A missing value, or any value other than "true" or "false", triggers a fresh database
        // check; the result is cached for 60 seconds, so either answer can be up to that old.
        if (!("true".equals(cacheVal) || "false".equals(cacheVal))) {
            boolean complete = queryUpdateComplete(bal, routeOfBill, opFlag);
            cache.put(key, String.valueOf(complete), 60);
            return complete;
        } else {
            return Boolean.parseBoolean(cacheVal);
        }
    }

    /**
     * Checks the temporary async info table, then the async info table (both on the bill route,
     * filtered by FXDBFLAG), then T_BAL_UPDATING on BAL_DB filtered by FOPFLAG; the first one with
     * a row returns false.
     */
    private static boolean queryUpdateComplete(BalanceTB bal, DBRoute routeOfBill, int opFlag) {
        boolean hasData = hasData(bal.getOrCreateTempAsyncInfoTb(routeOfBill),
                routeOfBill, "FXDBFLAG", opFlag);
        if (hasData) {
            return false;
        }
        hasData = hasData(bal.getOrCreateAsyncInfoTb(routeOfBill),
                routeOfBill, "FXDBFLAG", opFlag);
        if (hasData) {
            return false;
        }
        hasData = hasData(ASYNC_INFO_TB, IBalance.BAL_DB, "FOPFLAG", opFlag);
        return !hasData;
    }

    private static boolean hasData(String tb, DBRoute routeOfBill, String col, int opFlag){
        // opFlag is an int, so it is concatenated straight into the SQL; one row is enough to
        // prove pending work exists.
        String sql = "SELECT TOP 1 FID FROM " + tb + " WHERE " + col + " = " + opFlag;
        try (DataSet rows = DB.queryDataSet("hasAsyncInfo", routeOfBill, sql)) {
            return !rows.isEmpty();
        }
    }
}
