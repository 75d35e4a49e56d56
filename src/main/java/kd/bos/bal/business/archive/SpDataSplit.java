/*
 * Merges the snapshot rows of one bill into summed rows for a balance table, for one archive task.
 * The constructor reads the task record and config and caps the bill id limit. split() loads the
 * balance ids in the task's range and groups them into batches of sumBatch. For each batch it
 * resolves the key cols, takes the update lock and calls doSplitByKeyCols. That method repeatedly
 * selects snapshot rows, merges them per key through SpDataSumFunc, then inserts the merged rows
 * and deletes their sources in one new transaction. Progress is written to the task record as
 * lastsuccessid and param_tag, which this code sets but does not save.
 */
package kd.bos.bal.business.archive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.Collector;
import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowUtil;
import kd.bos.bal.business.core.BalConfig;
import kd.bos.bal.business.core.BalInnerUtil;
import kd.bos.bal.business.sparse.SparseDataLoader;
import kd.bos.bal.common.BalUtil;
import kd.bos.bal.common.QFUtil;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.balance.BizDataType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

class SpDataSplit {
    /**
     * Name of the added column that holds the comma-separated fids of a merged group's source
     * rows; those rows are deleted after the merged row is written.
     */
    private static final String IDS_DEL = "ids_del";
    /**
     * Name of the added column set to ALL_ZERO_FLAG_TRUE when every summed quantity of a group is
     * zero; checkSave reads it.
     */
    private static final String ALL_ZERO_FLAG = "all_zero_flag";
    private static final String ALL_ZERO_FLAG_TRUE = "1";

    /**
     * Not final because buildAndSetParams may raise it in mode B.
     */
    private long fromId;
    private final long toId;
    private final BalanceTB bal;
    private final DynamicObject taskInfo;
    private String taskMode;
    private final String bill;
    private final Long lastSuccessId;
    /**
     * Exclusive upper bound on the fbillid of snapshot rows that are picked up; the constructor
     * lowers it to the smallest of three limits.
     */
    private long maxLimitBillId;
    /**
     * True when the balance is a real balance and the task reads its back table; key cols already
     * present in the balance entity are then skipped.
     */
    private final boolean fromKbTB;
    private final String actualTb;
    private final int queryBatch;
    private final boolean saveZeroSpDataRow;
    private final int sumBatch;
    private final String deleteSql;
    private Set<String> qtyCols;
    private final long maxBillIdOfCfg;
    private final long maxBillIdOfPoint;

    SpDataSplit(DynamicObject taskInfo) {
        String balName = taskInfo.getString("parenttask.bal.id");
        this.bal = BalanceTB.getBalanceTB(balName);
        this.fromId = taskInfo.getLong("fromid");
        this.toId = taskInfo.getLong("toid");
        this.lastSuccessId = taskInfo.getLong("lastsuccessid");
        this.bill = taskInfo.getString("bill.id");
        this.taskInfo = taskInfo;
        this.maxLimitBillId = taskInfo.getLong("parenttask.idpoint");
        this.actualTb = taskInfo.getString("sparseseq.actualtb");
        this.fromKbTB = this.bal.isRealBal() && this.bal.getColBackTb().equalsIgnoreCase(this.actualTb);
        BalConfig cfg = BalConfig.loadBalConfig(balName);
        this.queryBatch = cfg.getSpDataSplitQueryBatch();
        this.saveZeroSpDataRow = cfg.isSaveZeroSpDataRow();
        this.sumBatch = cfg.getSpDataSplitSumBatch();
        this.deleteSql = "DELETE FROM " + this.bal.getSnapshotTb() + " WHERE FID = ? ";
        this.maxBillIdOfCfg = BalUtil.getIdByDays(cfg.getSpDataSplitLimitDay());
        this.maxBillIdOfPoint = SpDataSplitUtil.getArchiveLimitId(this.bal.getName(), this.bill);
        // Runs before the limits are combined, so param_tag first shows the uncapped idpoint;
        // buildAndSetParams rewrites it when split starts.
        this.setParam2Task();
        // An archive limit of 0 means no point was found, so the task is refused.
        if (this.maxBillIdOfPoint == 0L) { //未查询到结转记录点
            String msg = ResManager.loadKDString("没有查询到结转记录点，不能做结转任务，请重新发布任务。", "SpDataSplit_1", "bos-biz-balance");
            throw new KDBizException(msg);
        }
        // Keeps the tightest of the three limits; for example, idpoint 900, config bound 800 and
        // archive limit 850 give 800.
        this.maxLimitBillId = Math.min(this.maxLimitBillId, this.maxBillIdOfCfg);
        this.maxLimitBillId = Math.min(this.maxLimitBillId, this.maxBillIdOfPoint);
    }

    /**
     * Only "B" has an effect, read in buildAndSetParams, so it must be set before split is called.
     */
    public void setTaskMode(String mode) {
        this.taskMode = mode;
    }

    /***
     * 01-刷新查询区间
     */
    private void buildAndSetParams() {
        // Resumes from the last committed batch: fromId 100 with lastsuccessid 250 starts the load
        // at 250, while lastsuccessid 0 keeps it at 100.
        if ("B".equals(this.taskMode)) {//B模式下从上次成功点继续
            this.fromId = Math.max(this.lastSuccessId, this.fromId);
        }
        //将查询区间输入到任务参数中，方便排查问题
        this.setParam2Task();
    }

    /**
     * 02-查询此任务需要处理的所有余额Id
     * @return  此任务需要处理的所有余额Id
     */
    private TreeSet<Long> getAllBalIds() {
        SparseDataLoader loader = new SparseDataLoader(this.taskInfo, this.fromId, this.toId);
        // Adds an equality filter on the end period column, so a periodic balance loads only ids
        // whose end period equals that value.
        if (this.bal.isPerBal()) {//如果是期间性余额表，要查末级期间
            loader.setOtherFs(new QFilter(this.bal.getEndPeriodCol(), "=", 999999));
        }
        return loader.getAllIds();
    }

    /***
     * 03- 分批分割快照数据 <br>
     * 分割过程中使用内部的生产锁做并发控制 <br>
     * 根据批次分割，分批提交事务 <br>
     * 过程中异常直接抛出，不重试
     */
    public void split() {
        //1、刷新查询区间
        this.buildAndSetParams();
        //2、查询此任务需要处理的所有余额Id，根据余额id去查bal中的key col
        TreeSet<Long> allIds = this.getAllBalIds();
        TreeSet<Long> batchIds = new TreeSet<>();
        //3、按照批处理参数分批次执行
        for (Long id : allIds) {
            batchIds.add(id);
            // Example: sumBatch 3 and ids 1 to 5 give batch {1,2,3}, lastsuccessid 3, then the
            // trailing batch {4,5}, lastsuccessid 5. A sumBatch of 0 or less makes each id its own
            // batch.
            if (batchIds.size() >= this.sumBatch) {
                this.doSplitByBalIds(batchIds);
                // Reached only if doSplitByBalIds returned without throwing, so a failed batch is
                // not marked as done.
                this.setLastSuccessId(batchIds.last());
                batchIds.clear();
            }
        }
        if (!batchIds.isEmpty()) { //处理不完整的批
            this.doSplitByBalIds(batchIds);
            this.setLastSuccessId(batchIds.last());
        }
    }

    /***
     * 设置分割区间到任务参数中
     */
    private void setParam2Task() {
        String msg = String.format("fromId=%s, toId=%s, maxLimitBillId=%s, maxBillIdOfCfg=%s, maxBillIdOfPoint=%s",
                this.fromId, this.toId, this.maxLimitBillId, this.maxBillIdOfCfg, this.maxBillIdOfPoint);
        // Set on the task record only; saving the record is left to the caller.
        this.taskInfo.set("param_tag", msg);
    }

    /***
     * 最后成功点位修改，不提交，由外部接口提交
     * @param lastId 最后成功点位
     */
    private void setLastSuccessId(Object lastId) {
        this.taskInfo.set("lastsuccessid", lastId);
    }

    /***
     * 按余额id分割
     * @param balIds    余额id集合
     */
    public void doSplitByBalIds(TreeSet<Long> balIds) {
        //1、根据id查对应的key col，后续生产锁以及最终的分割都需要key col
        TreeSet<String> keyCols = this.getKeyColById(balIds);
        // Nothing is locked when no key col remains, for example when every id was dropped because
        // its key is already in the balance entity.
        if (keyCols.isEmpty()) {
            return;
        }
        List<Object[]> params = this.buildTxParams(keyCols);
        //2、单开事务锁余额表
        TXHandle lockTx = TX.requiresNew("doSplitByBalIds").setRollback(true);
        try {
            // Takes the update lock for these key cols before any snapshot row is read or written.
            BalInnerUtil.lockUpdate(bal, params);
            //3、分割
            this.doSplitByKeyCols(keyCols);
        } finally {
            //4、关闭锁事务（回滚）
            lockTx.close();
        }
        //释放更新锁
        BalInnerUtil.forceUnLockUpdate(bal);
    }

    /***
     * 根据主键ID查询对应的key col
     * @param balIds   主键ID集合
     * @return          key col集合
     */
    private TreeSet<String> getKeyColById(TreeSet<Long> balIds) {
        // Reads the key cols from actualTb, which may be the balance's back table (see fromKbTB).
        String selectSql = "SELECT FKEYCOL FROM  " + this.actualTb + " WHERE FID " +QFUtil.getIdsFilter(balIds);
        // The TreeSet removes duplicate key cols and keeps them sorted for the lock params and the
        // select filter.
        TreeSet<String> keyCols = new TreeSet<>();
        try (DataSet data = DB.queryDataSet("getKeyColById_1", this.bal.getDbRoute(), selectSql);) {
            for (Row row : data) {
                keyCols.add(row.getString("FKEYCOL"));
            }
        }

        if (this.fromKbTB) { //需要将在正式表中存在的数据排除
            QFilter fs = new QFilter("keycol", "in", keyCols);
            // Queries the balance entity by name for the same key cols; each key found there is
            // removed from the set.
            try (DataSet data = QueryServiceHelper.queryDataSet("getKeyColById_2", this.bal.getName(), "keycol", fs.toArray(), null)) {
                for (Row row : data) {
                    keyCols.remove(row.getString("keycol"));
                }
            }
        }
        return keyCols;
    }

    private List<Object[]> buildTxParams(TreeSet<String> keyCols) {
        // Builds one single-value parameter row per key col, for batch statements bound on
        // FKEYCOL.
        List<Object[]> params = new ArrayList<>(keyCols.size());
        for (String keyCol : keyCols) {
            params.add(new Object[]{keyCol});
        }
        return params;
    }

    /***
     * 申请事务锁
     * @param params
     */
    protected void applyTxLock(List<Object[]> params) {
        String sql = "INSERT INTO " + this.bal.getUpdateLockTb() + " (FKEYCOL) VALUES (?) ";
        DB.executeBatch(this.bal.getDbRoute(), sql, params);
    }

    /**
     * This column order must match fixVals in doSplitByKeyCols and the head of the insert
     * statement.
     */
    private final String[] fixValColCache =
        {"fid", "fupdatetime", "fcreatetime", "fmovetime", "fbillname", "fbillid", "fentryid", "fupdatetype", "fbillno"
            , "fentryseq", "fstatus", "fisnew"};
    /**
     * Both caches live as long as this object, because the column set does not change between
     * batches.
     */
    private String insertSqlCache;
    private List<String> insertColCache;

    /***
     * 开始分割快照表中的数据
     * @param keyCols
     */
    private void doSplitByKeyCols(TreeSet<String> keyCols) {
        // The same select runs on every pass: sources deleted by the previous pass no longer
        // match, while merged rows written with fbillid 0 match again.
        String selectSql = this.buildSelectSql(keyCols);
        List<Object[]> insertParams = new ArrayList<>(keyCols.size());
        List<Object[]> delParams = new ArrayList<>(keyCols.size());
        List<String> insertCols = this.buildInsertCols();
        String insertSql = this.buildInsertSql(insertCols);
        // Each pass handles at most queryBatch source rows; after 100 passes that still found
        // data, the method throws instead of looping on.
        int loopCount = 100;
        for (int i = 0; i < loopCount; i++) {
            boolean hasData = false;
            Date now = new Date();
            // The order must match fixValColCache. fid and fupdatetime start as 0 and resetIds fills
            // them; fbillid stays 0, below the limit, so a later split folds the merged row in
            // again. fupdatetype 2 marks a row written by this split. fstatus "A" keeps the row
            // visible to later selects.
            Object[] fixVals = {0L, 0L, now, now, this.bill, 0L, 0L, 2, ""
                , 0, "A", "1"};
            try (DataSet spDatas = this.querySpData(selectSql)) {
                // Each row here is one merged group from querySpData, not a raw snapshot row.
                for (Row spData : spDatas) {
                    // When zero rows are not saved, all-zero groups are not inserted, but their
                    // source rows are still deleted below.
                    if (this.checkSave(spData)) {
                        insertParams.add(this.buildInsertParams(spData, insertCols, fixVals));
                    }
                    this.buildDelParams(delParams, spData);
                    hasData = true;
                }
            }

            // Ends normally once a pass yields no group, which happens when only merged rows are
            // left, because SpDataSumFunc drops groups made only of fupdatetype 2 rows.
            if (!hasData) { //没有查询到数据时，直接退出
                return;
            }
            // Gives every merged row a fresh global id before the insert.
            this.resetIds(insertParams);
            // Insert and delete commit together for each pass; a failure rolls both back and
            // propagates, leaving the source rows in place.
            try (TXHandle tx = TX.requiresNew();) {
                try {
                    if (!insertParams.isEmpty()) {
                        DB.executeBatch(this.bal.getDbRoute(), insertSql, insertParams);
                        // Cleared only after a successful write, so the next pass starts with
                        // empty lists.
                        insertParams.clear();
                    }
                    DB.executeBatch(this.bal.getDbRoute(), this.deleteSql, delParams);
                    delParams.clear();
                } catch (Exception e) {
                    tx.markRollback();
                    throw e;
                }
            }
        }
        String msg = ResManager.loadKDString("循环处理超过{0}次，需手工继续执行。", "SpDataSplit_3", "bos-biz-balance", loopCount);
        throw new KDBizException(msg);
    }


    private boolean checkSave(Row spData) {
        // Keeps the row unless zero rows are not saved and the group summed to zero, as when
        // quantities 5 and -5 are merged.
        return this.saveZeroSpDataRow || !ALL_ZERO_FLAG_TRUE.equals(spData.getString(ALL_ZERO_FLAG));
    }

    /***
     * 重新设置id
     * @param insertParams
     */
    private void resetIds(List<Object[]> insertParams) {
        // One id per merged row; fid and fupdatetime both take it.
        long[] newIds = DB.genGlobalLongIds(insertParams.size());
        int ic = 0;
        for (Object[] param : insertParams) {
            param[0] = newIds[ic++];
            param[1] = param[0];
        }
    }

    /***
     * 构建插入SQL，因为不会变化，第一次构建后缓存在变量中
     * @param insertCols
     * @return
     */
    private String buildInsertSql(List<String> insertCols) {
        if (this.insertSqlCache == null) {
            StringBuilder insert = new StringBuilder();
            insert.append("INSERT INTO ").append(this.bal.getSnapshotTb());
            insert.append(" (").append(StringUtils.join(this.fixValColCache, ","));
            insert.append(',').append(StringUtils.join(insertCols, ",")).append(") VALUES (");
            // 12 fixed columns plus the moved columns; for example, 6 moved columns give 18
            // placeholders.
            int len = this.fixValColCache.length + insertCols.size();
            for (int i = 0; i < len; i++) {
                if (i != 0) {
                    insert.append(',');
                }
                insert.append('?');
            }
            insert.append(" )");
            this.insertSqlCache = insert.toString();
        }
        return this.insertSqlCache;
    }

    /***
     * 构建插入字段
     * 因为不会变化，第一次构建后缓存在变量中
     * @return
     */
    private List<String> buildInsertCols() {
        if (this.insertColCache == null) {
            // This order fixes the placeholder order after the fixed columns, and
            // buildInsertParams reads row values by these names in the same order.
            Set<String> spCols = this.getBalQtyCols();
            Set<String> notSpCols = this.bal.getColsByDataType(BizDataType.COVER, BizDataType.PER);
            List<String> moveCols = new ArrayList<>(spCols.size() + notSpCols.size() + 2);
            moveCols.add("fkeycol");
            moveCols.add("fupdateruleid");
            Map<String, String> colFieldMap = this.bal.getColFieldMap();
            for (String spCol : spCols) {
                // Quantity columns use their snapshot names via parse2SnapName, and cover and
                // period columns use plain field names, matching getSelectCols.
                moveCols.add(BalanceTB.parse2SnapName(colFieldMap.get(spCol)));
            }
            for (String notSpCol : notSpCols) {
                moveCols.add(colFieldMap.get(notSpCol));
            }
            this.insertColCache = moveCols;
        }
        return this.insertColCache;
    }

    /***
     * 构建本条数据对应的插入参数
     * @param spData
     * @param moveCols
     * @return
     */
    private Object[] buildInsertParams(Row spData, List<String> moveCols, Object[] fixVals) {
        // Fixed values come first, then the moved values, in the same order as buildInsertSql.
        Object[] param = new Object[moveCols.size() + fixVals.length];
        int i = 0;
        for (Object fixVal : fixVals) {
            param[i++] = fixVal;
        }
        for (String moveCol : moveCols) {
            param[i++] = spData.get(moveCol);
        }
        return param;
    }

    /***
     * 构建删除数据的参数
     * @param delParams
     * @param spData
     */
    private void buildDelParams(List<Object[]> delParams, Row spData) {
        // Example: "10,12" adds two delete params, for fids 10 and 12; a blank value adds none.
        String idsStr = spData.getString(IDS_DEL);
        if (StringUtils.isNotBlank(idsStr)) {
            String[] idStrs = idsStr.split(",");
            for (String idStr : idStrs) {
                delParams.add(new Object[]{Long.valueOf(idStr)});
            }
        }
    }

    private Set<String> getBalQtyCols() {
        if (this.qtyCols == null) {
            // Loaded once; the same set drives the select, the insert and the summing.
            this.qtyCols = this.bal.getColsByDataType(BizDataType.OCC, BizDataType.IN, BizDataType.INIT, BizDataType.OUT);
        }
        return this.qtyCols;
    }

    /**
     * 构建查询快照表源数据的SQL，按单据、状态及key col过滤，每次最多取queryBatch条
     * @return
     */
    private String buildSelectSql(TreeSet<String> keyCols) {
        Set<String> qtyCols = this.getBalQtyCols();
        Set<String> otherCols = this.bal.getColsByDataType(BizDataType.COVER, BizDataType.PER);
        List<String> selectCols = this.getSelectCols(qtyCols, otherCols);
        StringBuilder sql = new StringBuilder();
        // TOP caps each pass at queryBatch raw rows, so one group's rows may span several passes;
        // the merged rows selected again later fold them together.
        sql.append(" SELECT TOP ").append(this.queryBatch).append(' ');
        sql.append(String.join(",",selectCols)).append(" FROM ").append(this.bal.getSnapshotTb());
        // Picks only rows below the capped bill id limit, for this task's bill, in status A, and
        // with the given key cols.
        sql.append(" WHERE fbillid < ").append(this.maxLimitBillId);
        sql.append(" AND fbillname = '").append(this.bill);
        sql.append("' AND ")
            .append("fstatus").append(" = '").append("A");
        sql.append("' AND fkeycol ").append(QFUtil.getIdsFilter(keyCols, true));
        return sql.toString();
    }

    /***
     * 获取需要处理的余额列，处理的是原始值，需要处理为用于查询快照的字段名
     * @param qtyCols
     * @param otherCols
     * @return
     */
    private List<String> getSelectCols(Set<String> qtyCols, Set<String> otherCols) {
        // Four fixed columns plus one for each quantity and other column.
        int size = qtyCols.size() + otherCols.size() + 4;
        List<String> colExpr = new ArrayList<>(size);
        colExpr.add("fid");
        colExpr.add("fkeycol");
        colExpr.add("fupdatetype");
        colExpr.add("fupdateruleid");
        Map<String, String> colFieldMap = this.bal.getColFieldMap();
        for (String qtyCol : qtyCols) {
            colExpr.add(BalanceTB.parse2SnapName(colFieldMap.get(qtyCol)));
        }
        for (String otherCol : otherCols) {
            colExpr.add(colFieldMap.get(otherCol));
        }
        return colExpr;
    }

    /***
     * 查询快照数据，并按key col和fupdateruleid（期间余额表再加期间）分组合并
     * @param selectSql
     * @return
     */
    private DataSet querySpData(String selectSql) {
        DataSet spData = DB.queryDataSet("querySpData", this.bal.getDbRoute(), selectSql);
        // Adds the two empty string columns that the reducer fills; rowMeta is read after this, so
        // their indexes exist.
        spData = spData.addFields(new String[]{"''", "''"}, new String[]{IDS_DEL, ALL_ZERO_FLAG});
        Map<String, String> colFieldMap = this.bal.getColFieldMap();
        // Periodic balances also group by the period field, so rows of different periods are never
        // merged.
        boolean isPerBal = "period".equals(this.bal.getType());
        String[] groupKeys = isPerBal ? new String[]{"fkeycol", colFieldMap.get(this.bal.getPeriodCol()),
            "fupdateruleid"} : new String[]{"fkeycol", "fupdateruleid"};
        RowMeta rowMeta = spData.getRowMeta();
        GroupbyDataSet groupData = spData.groupBy(groupKeys);
        Set<String> qtyCols = this.getBalQtyCols();
        Set<String> coverCols = this.bal.getColsByDataType(BizDataType.COVER);
        String[] qtyColsArr = qtyCols.stream().map(col -> BalanceTB.parse2SnapName(colFieldMap.get(col))).toArray(String[]::new);
        String[] coverColsArr = coverCols.stream().map(colFieldMap::get).toArray(String[]::new);
        // The reducer keeps the input row layout, so callers read results by the same column
        // names.
        return groupData.reduceGroup(new SpDataSumFunc(rowMeta, this.saveZeroSpDataRow, qtyColsArr, coverColsArr));
    }

    /***
     * 按组合并快照数据
     */
    private static class SpDataSumFunc extends ReduceGroupFunctionWithCollector {
        private final RowMeta rowMeta;
        private final int[] qtyColsIdx;
        private final int idxIdsDel;
        private final int[] coverColsIdx;
        private final int idIdx;
        private final int updateTypeIdx;
        private final int allZeroFlagIdx;
        private final boolean saveZeroSpDataRow;

        /**
         * Resolves the column positions once from the row meta, so reduce works by index.
         */
        SpDataSumFunc(RowMeta rowMeta, boolean saveZeroSpDataRow, String[] qtyCols, String[] coverCols) {
            this.rowMeta = rowMeta;
            this.qtyColsIdx = new int[qtyCols.length];
            int len = qtyCols.length;
            for (int i = 0; i < len; i++) {
                this.qtyColsIdx[i] = rowMeta.getFieldIndex(qtyCols[i]);
            }
            this.coverColsIdx = new int[coverCols.length];
            for (int i = 0; i < coverCols.length; i++) {
                this.coverColsIdx[i] = rowMeta.getFieldIndex(coverCols[i]);
            }
            this.idxIdsDel = rowMeta.getFieldIndex(SpDataSplit.IDS_DEL);
            this.idIdx = rowMeta.getFieldIndex("fid");
            this.updateTypeIdx = rowMeta.getFieldIndex("fupdatetype");
            this.allZeroFlagIdx = rowMeta.getFieldIndex(SpDataSplit.ALL_ZERO_FLAG);
            this.saveZeroSpDataRow = saveZeroSpDataRow;
        }

        /***
         * 组内合并
         * @param rows
         * @param ct
         */
        public void reduce(Iterator<Row> rows, Collector ct) {
            StringBuilder idDel = new StringBuilder();
            Object[] result = null;
            BigDecimal[] qtyCols = this.initQtyCols();
            Object[] coverCols = new Object[this.coverColsIdx.length];
            long maxId = 0L;
            boolean hasSumData = false;
            while (rows.hasNext()) {
                Row data = rows.next();
                // Any row not written by an earlier split marks the group as having new data to
                // merge.
                if (data.getInteger(this.updateTypeIdx) != 2) {
                    hasSumData = true;
                }
                // The first row supplies the group keys and every column not overwritten below.
                if (result == null) {
                    result = RowUtil.toArray(data);
                }
                this.sumQtyCols(qtyCols, data);
                if (idDel.length() != 0) {
                    idDel.append(',');
                }
                long id = data.getLong(this.idIdx);
                idDel.append(id);
                // Example: rows fid 10 with qty 3 and fid 12 with qty 5 give qty 8, ids_del
                // "10,12", and cover values from fid 12.
                if (id > maxId) {
                    maxId = id;
                    for (int i = 0; i < coverCols.length; i++) {//覆盖型字段取id最大的行的值
                        coverCols[i] = data.get(this.coverColsIdx[i]);
                    }
                }
            }
            if (result != null) {
                for (int i = 0; i < coverCols.length; i++) {
                    result[this.coverColsIdx[i]] = coverCols[i];
                }
                boolean isAllZero = true;
                for (int i = 0; i < qtyCols.length; i++) {//用合并后值替换原值
                    result[this.qtyColsIdx[i]] = qtyCols[i];
                    if (isAllZero && qtyCols[i].compareTo(BigDecimal.ZERO) != 0) {
                        isAllZero = false;
                    }
                }
                result[this.idxIdsDel] = idDel.toString();
                result[this.allZeroFlagIdx] = isAllZero ? ALL_ZERO_FLAG_TRUE : "";
                //组内含非汇总记录，或不保存全零行且合并后全零时输出
                if (hasSumData || (!this.saveZeroSpDataRow && isAllZero)) {
                    ct.collect(result);
                }
            }
        }

        /***
         * 初始化用于合并的变量
         * @return
         */
        private BigDecimal[]  initQtyCols(){
            // Every sum starts at zero, so a column that is null in all rows is written as 0.
            BigDecimal[] qtys = new BigDecimal[this.qtyColsIdx.length];
            int len = this.qtyColsIdx.length;
            for (int i = 0; i < len; i++) {
                qtys[i] = BigDecimal.ZERO;
            }
            return qtys;
        }

        /***
         * 合并数量至组合并临时存储中
         * @param qtyCols 合并时临时存储数量
         * @param data 数据明细
         */
        private void sumQtyCols(BigDecimal[] qtyCols, Row data) {
            int len = this.qtyColsIdx.length;
            for (int i = 0; i < len; i++) {
                BigDecimal qty = data.getBigDecimal(this.qtyColsIdx[i]);
                // Null quantities are skipped, not added.
                if (qty != null) {
                    qtyCols[i] = qtyCols[i].add(qty);
                }
            }
        }

        /**
         * Output rows keep the input meta, including ids_del and all_zero_flag.
         */
        public RowMeta getResultRowMeta() {
            return this.rowMeta;
        }
    }
}
