/*
 * Applies one update rule to a set of bills against one balance table by writing snapshot rows and
 * creating any balance records those rows need. The constructor reads config and, for a forward
 * operation, the bills' current data. doUpdate and doReCal first register every bill in
 * T_BAL_UPDATING through applyUpdate. They then run handleData, which joins current data with the
 * old snapshot rows, and createTempSpData, which turns each joined row into snapshot inserts and
 * creates missing balance records. Plugins run around these steps. The joined DataSet in data is
 * read once and closed by createTempSpData, and spDataCount and generatedDecreaseQty collect
 * results that the later plugin calls receive.
 */
package kd.bos.bal.business.core;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.bal.business.archive.BalRecordSplitManager;
import kd.bos.bal.business.consumer.TxMsg;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.bal.common.QFUtil;
import kd.bos.bal.common.TxInfo;
import kd.bos.biz.balance.engine.IBalanceUpdate;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.BalanceUpdateArgs;
import kd.bos.biz.balance.model.IBalance;
import kd.bos.biz.balance.model.IBalanceUpdatePlugin;
import kd.bos.biz.balance.model.UpdateCtx;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.balance.BizDataType;
import kd.bos.exception.KDBizException;
import kd.bos.instance.Instance;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * One instance serves one rule and one run. Its counters, caches and lazily built maps are
 * per-instance, so a new engine is needed for each update.
 */
class BalEngine implements IBalanceUpdate {
    /** 是否为同步更新 */
    private final boolean sync;
    /** 是否为正向操作 */
    private final boolean forwardOp;
    /** 规则实例 */
    private final UpdateRule rule;
    /** 规则对应的余额表 */
    private final BalanceTB balanceTB;
    /** 后台业务上下文 */
    private final UpdateCtx ctx;
    /** 是否提示正在更新 */
    private final boolean notifyUpdating;
    /** 是否忽略零值覆盖 */
    private final boolean ignoreCover4Zero;
    /** 数据 */
    private DataSet data;
    /** 快照数据批量插入的条数 */
    private final int engineAddSpBatch;
    /** 批量生成余额记录的维度数量 */
    private final int engineAddBalBatch;
    /** 是否按分录ID去重 */
    private final boolean engineDistinctEntryId;
    /** 结束期间值 */
    private static final int END_PER = 999999;
    /** 默认插入参数 */
    private Map<String, Object> defaultParam;
    /** 是否检查添加快照数据条数为0, 回调无需执行插件 */
    private final boolean checkSpCount;
    /** 添加的快照数据总条数 */
    private int spDataCount;
    /** 是否检查维度字段归档 */
    private final boolean checkKeyColArchive;
    /** 是否生成了减少数量的快照数据 */
    private boolean generatedDecreaseQty;
    /** 维度值缓存的键 */
    private String cacheKey4KeyCol;
    /** 插件调用参数 */
    private BalanceUpdateArgs args;
    /** 本次更新事务ID */
    private final long txId;
    /** 插件 */
    private List<IBalanceUpdatePlugin> plugins;
    /** 修改时间字段名 */
    private final String modifyTimeCol;
    /** 当前时间 */
    private final Date now;
    /**
     * The same id goes into T_BAL_UPDATING, keys the TxInfo in the context, and is written as
     * updatetime on every snapshot row.
     */
    public long getTxId() {
        return txId;
    }
public boolean isSync() {
        return sync;
    }
/**
 * Only meaningful after createTempSpData has run, since executeBatch is the only place that
 * increases it.
 */
public int getSpDataCount() {
        return spDataCount;
    }
    /** 插件消耗时间 */
    private long pluginUseTime;
    /** 余额数量字段 */
    private Set<String> balQtyCol;
    /** 出库数量字段 */
    private Set<String> outQtyCol;

    {
        // Starts at zero and is increased only by the plugin loops in beforeUpdate,
        // beforeJoinUpdate and afterUpdate.
        pluginUseTime = 0;

    }

    /**
     * Total milliseconds spent inside plugin calls, measured with System.currentTimeMillis around
     * each call.
     */
    long getPluginUseTime() {
        return pluginUseTime;
    }
    /**
     * Reads everything that stays fixed for the run. Bill data is loaded here only for a forward
     * operation; for a reverse operation data stays null until handleData replaces it with the old
     * snapshot rows.
     */
    public BalEngine(UpdateCtx ctx, UpdateRule rule) {
        this.ctx = ctx;
        this.rule = rule;
        this.balanceTB = this.rule.getBalanceTB();
        this.forwardOp = rule.isForwardOp(ctx.getOp());
        if (forwardOp) {
            this.data = BalEngineUtil.getData(rule, ctx.getBillIds(), ctx.getEntryIds(), ctx.isEnableUpdatedFs());
        }
        int force = ctx.getForceType();
        // Force type 1 always means sync and 2 always means async; any other value follows the
        // table's own setting. For example, force 0 with a sync-update table gives sync = true,
        // and force 2 with the same table gives false.
        this.sync = force == 1 || (force != 2 && this.balanceTB.isSyncUpdate());
        this.txId = DB.genGlobalLongId();
        BalConfig cfg = BalConfig.loadBalConfig(balanceTB.getName());
        this.engineAddSpBatch = cfg.getEngineAddSpBatch();
        this.engineAddBalBatch = cfg.getEngineAddBalBatch();
        this.engineDistinctEntryId = cfg.isEngineDistinctEntryId();
        this.ignoreCover4Zero = cfg.isIgnoreCover4Zero();
        this.notifyUpdating = cfg.isNotifyUpdating4Op();
        this.checkSpCount = cfg.isCheckSpCount();
        // Presetting the flag to 1 makes isEnableXDB skip its DB.isSharded check, so the split
        // path always uses the delete-and-resave branch.
        if (cfg.isForceXDB()) {
            this.enableXDBFlag = 1;
        }
        BalLogUtil.info("BalEngine created isReCal = " + ctx.isReCalMode());

        this.modifyTimeCol = balanceTB.getModifyTimeCol();
        this.now = new Date();
        // When the cache is off, cacheKey4KeyCol stays null and is passed to KeyColCache as is.
        if (cfg.isUseCache4Keycol()) {
            this.cacheKey4KeyCol = KeyColCache.buildCacheKey(balanceTB.getName());
        }
        // Old dimension keys are collected for the existence and archive check only when this is
        // true; otherwise oldKeys stays empty throughout createTempSpData.
        this.checkKeyColArchive = balanceTB.isRealBal();
    }

    /**
     * Same steps as an async update without any plugin calls. Only the snapshot write runs inside
     * the new transaction, and its outcome is recorded in the TxInfo status.
     */
    @Override
    public void doReCal() {
        BalLogUtil.info("BalEngine.doReCal start");
        applyUpdate();
        handleData();
        try (TXHandle tx = TX.requiresNew("DO_RE_CAL")) {
            try {
                createTempSpData();
                // Status 2 marks success; the catch below marks 3, rolls back and rethrows, so
                // callers still see the failure.
                ctx.getTxInfo().get(txId).setStatus(2);
            } catch (Throwable e) {
                tx.markRollback();
                ctx.getTxInfo().get(txId).setStatus(3);
                throw e;
            }
        }

    }

    @Override
    public void doUpdate() {
        BalLogUtil.info("BalEngine.doUpdate start");
        // Registration must come first: it puts the TxInfo that the status updates in both
        // branches read with get(txId).
        applyUpdate();
        if (sync) {
            syncUpdate();
        } else {
            asyncUpdate();
        }

    }

    /**
     * Stores the TxInfo for txId and builds one T_BAL_UPDATING row per bill. Each row has a fresh
     * global id, and its twelve values are in the column order of the INSERT in tryAddUpdating.
     */
    private void applyUpdate() {
        BalLogUtil.info("BalEngine.applyUpdate start");
        ctx.getTxInfo().put(txId, new TxInfo(txId, rule, sync));
        int opFlag = ctx.getXdbFlag();
        Date now = new Date();
        long userId = RequestContext.getOrCreate().getCurrUserId();
        Set<Object> billIds = ctx.getBillIds();
        List<Object[]> billParams = new ArrayList<>(billIds.size());
        String ruleId = rule.getId();
        String billName = rule.getEntityNumber();
        String instanceId = Instance.getInstanceId();
        // One id per bill; the counter i below moves forward once per bill, so ids and billIds
        // stay aligned.
        long[] ids = DB.genGlobalLongIds(billIds.size());
        String db = ctx.getBillType().getDBRouteKey();
        String app = ctx.getBillType().getAppId();
        int i = 0;
        for (Object billId : billIds) {
            billParams.add(new Object[]{
                    ids[i++],
                    billId,
                    db,
                    app,
                    rule.getBalanceNo(),
                    ruleId,
                    billName,
                    now,
                    txId,
                    userId,
                    instanceId,
                    opFlag
            });
        }

        doAddUpdating(billParams);


    }

    /**
     * When notifyUpdating is false, the first try already counts as the retry, so a conflict goes
     * straight to throwUpdatingMsg. When it is true, a conflict returns false. The transactions
     * recorded for these bills are then processed, and the insert is tried once more in retry
     * mode.
     */
    private void doAddUpdating(List<Object[]> billParams) {
        if (!tryAddUpdating(billParams, !notifyUpdating)) {
            tryHandleValidTx();
            tryAddUpdating(billParams, true);
        }
    }

    /**
     * Collects the FTXID values that T_BAL_UPDATING holds for this rule and these bills. It passes
     * them to handleTxMsg with invalid transactions skipped. Any error is only logged, so the
     * second insert attempt in doAddUpdating still runs.
     */
    private void tryHandleValidTx() {
        BalLogUtil.info("BalEngine.tryHandleValidTx start");
        try {
            String sql = "SELECT FTXID FROM T_BAL_UPDATING WHERE FRULEID = '" + rule.getId() + "'"
                    + " AND FBILLID " + QFUtil.getIdsFilter(ctx.getBillIds());
            Set<Long> txIds = new HashSet<>(100);
            try (DataSet data = DB.queryDataSet("tryHandleValidTx", IBalance.BAL_DB, sql)) {
                int idx = data.getRowMeta().getFieldIndex("FTXID");
                for (Row row : data) {
                    txIds.add(row.getLong(idx));
                }
            }
            TxMsg txMsg = new TxMsg(balanceTB, DBRoute.of(ctx.getBillType().getDBRouteKey()), txIds);
            txMsg.setSkipInvalidTxs(true);
            BalEngineUtil.handleTxMsg(txMsg);
        } catch (Throwable e) {
            BalLogUtil.saveError("BalEngine", null, "tryHandleValidTx", e);
        }
    }

    /**
     * Inserts all registration rows in their own new transaction, so they commit apart from the
     * caller's transaction. Returns true after a successful insert or after throwUpdatingMsg has
     * been called, and false only for a unique-key error on a first try.
     */
    private boolean tryAddUpdating(List<Object[]> billParams, boolean isRetry) {
        BalLogUtil.info("BalEngine.tryAddUpdating start : isRetry = " + isRetry);
        try (TXHandle tx = TX.requiresNew("APPLY_UPDATE")) {
            try {
                DB.executeBatch(IBalance.BAL_DB,
                        "INSERT INTO T_BAL_UPDATING (FID,FBILLID,FDB,FAPP,FBAL,FRULEID,FBILLENTITY,FCREATETIME,FTXID,FCREATERID,FINSTANCEID,FOPFLAG)"
                                + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?) ",
                        billParams);
                return true;
            } catch (Throwable e) {
                // Rollback comes before the error is classified. Only a unique-key error is
                // handled here; any other error is rethrown unchanged.
                tx.markRollback();
                if (!BalLogUtil.isUniqueError(e)) {
                    throw e;
                }
                if (isRetry) {
                    BalEngineUtil.throwUpdatingMsg(ctx, false);
                    return true;
                }
                return false;
            }
        }
    }

    /**
     * Plugins, joining, snapshot writing, the balance update and the after-plugins all share one
     * new transaction, so a failure rolls back the snapshot rows. Balance records created along
     * the way use their own requiresNew transactions and are not part of this rollback.
     */
    private void syncUpdate() {
        BalLogUtil.info("BalEngine.syncUpdate start");
        try (TXHandle tx = TX.requiresNew("SYNC_UPDATE")) {
            try {
                beforeUpdate();
                handleData();
                createTempSpData();
                beforeJoinUpdate();
                // Runs after beforeJoinUpdate and before afterUpdate, with the same txId that was
                // written into the snapshot rows as updatetime.
                BalEngineUtil.syncUpdateBal(rule.getBalanceTB(), txId);
                afterUpdate();
                ctx.getTxInfo().get(txId).setStatus(2);
            } catch (Throwable e) {
                tx.markRollback();
                ctx.getTxInfo().get(txId).setStatus(3);
                throw e;
            }
        }


    }


    /**
     * Only the snapshot write is transactional here. The beforeUpdate plugins and the join run
     * before that transaction opens, and beforeJoinUpdate and afterUpdate run after it commits. No
     * balance update is called on this path.
     */
    private void asyncUpdate() {
        BalLogUtil.info("BalEngine.asyncUpdate start");
        beforeUpdate();
        handleData();
        try (TXHandle tx = TX.requiresNew("ASYNC_UPDATE")) {
            try {
                createTempSpData();
                ctx.getTxInfo().get(txId).setStatus(2);
            } catch (Throwable e) {
                tx.markRollback();
                ctx.getTxInfo().get(txId).setStatus(3);
                throw e;
            }

        }
        beforeJoinUpdate();
        afterUpdate();

    }

    /**
     * Walks the joined rows once and classifies each by which side has an entryid. It gathers the
     * balance keys it meets and flushes them to tryCreateBalRecord in batches. Snapshot rows are
     * inserted in separate batches, and the remainders of both are handled after the loop.
     */
    private void createTempSpData() {
        // 维度值 -> Key
        Map<String, Key> keyMap = new HashMap<>(128);
        // A capacity of 1 is enough when the archive check is off, because oldKeys is only filled
        // when checkKeyColArchive is true.
        Set<String> oldKeys = new HashSet<>(checkKeyColArchive ? 128 : 1);
        // Rough capacity guess of 50 rows per bill, capped by the insert batch size. For example,
        // 3 bills with a batch of 1000 give 150.
        int initSize = Math.min(ctx.getBillIds().size() * 50, this.engineAddSpBatch);
        List<Object[]> spRecords = new ArrayList<>(initSize);
        String insertSql = balanceTB.getInsertSql();
        for (Row row : this.data) {
            // After the full join, a row has the new side, the old side or both. For a reverse
            // operation the new entryid is a null field, so only the old side can be present.
            boolean hasNewData = row.getLong("entryid") != null;
            boolean hasOldData = row.getLong(balanceTB.toOldSpCol("entryid")) != null;

            if (hasNewData && !hasOldData) {
                // 新快照数据: 新单审核
                handleNewSpData(row, keyMap, spRecords);
            } else if (!hasNewData && hasOldData) {
                // 旧快照数据: 原单删除/原单反审核
                handleOldSpData(row, spRecords, oldKeys);
            } else {
                // 新旧快照数据共存: 正向操作单据变更,回写
                this.contrastSpData(row, keyMap, spRecords, oldKeys);
            }
            // Key数量达到批次上限时生成一次余额记录
            if (keyMap.size() + oldKeys.size() >= this.engineAddBalBatch) {
                // Both collections are cleared after each flush, so a key met again later is
                // passed again; the cache and the existence query then drop it.
                this.tryCreateBalRecord(keyMap, oldKeys);
                keyMap.clear();
                oldKeys.clear();
            }

            if (spRecords.size() >= this.engineAddSpBatch) {
                // Snapshot rows go through executeBatch so that spDataCount counts every inserted
                // row.
                this.executeBatch(insertSql, spRecords);
                spRecords.clear();
            }
        }
        // The loop has consumed the DataSet, so it is closed here before the final flushes.
        this.close();
        // 处理最后剩余的数据
        if (keyMap.size() + oldKeys.size() > 0) {
            this.tryCreateBalRecord(keyMap, oldKeys);
        }
        keyMap = null;

        if (!spRecords.isEmpty()) {
            this.executeBatch(insertSql, spRecords);
        }
    }

    /**
     * Adds the batch size to spDataCount before the insert runs. The count later decides whether
     * the join and after plugins run at all.
     */
    private void executeBatch(String insertSql, List<Object[]> updateDetail) {
        spDataCount += updateDetail.size();
        DB.executeBatch(balanceTB.getDbRoute(), insertSql, updateDetail);
    }

    /**
     * Returns "1" as soon as any cover column differs between the new and old sides, otherwise
     * "0". Objects.equals treats two nulls as equal, so a column that is null on both sides counts
     * as unchanged.
     */
    private String calCoverType(Row row) {
        // 覆盖标识
        for (String coverCol : balanceTB.getCoverCols()) {
            if (!Objects.equals(row.get(coverCol), row.get(balanceTB.toOldSpCol(coverCol)))) {
                return "1";
            }
        }
        return "0";
    }

    /**
     * Handles an entry that has both a new and an old snapshot. If the dimension key is unchanged,
     * it writes one add row and one remove row under the old keycol, or nothing if neither
     * quantities nor cover values changed. If the key changed, it falls back to a full add under
     * the new key plus a full removal under the old one.
     */
    private void contrastSpData(Row row, Map<String, Key> keyMap,
                                List<Object[]> spRecords, Set<String> oldKeys) {
        Key key = BalEngineUtil.calKey(row, this.rule.getUpdateKeyCol());
        String oldKey = row.getString(balanceTB.toOldSpCol("keycol"));
        // 维度是否未变化
        if (BalInnerUtil.isTheSameKey(balanceTB, key.getKeyStr(), oldKey, row)) {

            String readType = this.calReadType(row);
            String coverType = this.calCoverType(row);
            // A null read type means every quantity sum was zero. With coverType "0" the entry is
            // skipped completely, and no snapshot rows are written for it.
            if (readType == null && "0".equals(coverType)) {
                return;
            }
            // Only cover values changed in the null case, so "0" is used. In sync mode the type is
            // also forced to "0", even when calReadType found a decrease.
            if (readType == null) {
                readType = "0";
            } else if (sync) {
                readType = "0";
            }
            // keycol相同，可以删一笔增一笔
            Map<String, Object> params = getNewSpData(row, oldKey);
            params.put("movetype", "1");
            params.put("coverflag", coverType);
            params.put("readtype", readType);
            spRecords.add(BalEngineUtil.parseParams(params, balanceTB.getInsertCols()));

            // getDefaultParams hands back the same map each time, so the add row must be converted
            // by parseParams before this call overwrites the shared entries.
            params = getOldSpData(row);
            params.put("movetype", "0");
            params.put("coverflag", "0");
            params.put("readtype", readType);
            spRecords.add(BalEngineUtil.parseParams(params, balanceTB.getInsertCols()));
            // The old key is skipped if keyMap already holds that exact string, because balance
            // creation will handle that key anyway.
            if (checkKeyColArchive && !keyMap.containsKey(oldKey)) {
                oldKeys.add(oldKey);
            }
            return;
        }
        // keycol变化，进行新增处理
        handleNewSpData(row, keyMap, key, spRecords);
        // keycol变化，进行删除处理
        handleOldSpData(row, spRecords, oldKeys);
    }

    /**
     * Adds the new and old values of each balance quantity column and ignores zero sums. For an
     * OUT column a positive sum counts as a decrease; for any other column a negative sum does.
     * For example, a non-OUT column with new 5 and old -8 sums to -3, which returns "1" and sets
     * generatedDecreaseQty. Returns "0" when some sum is nonzero with no decrease, and null when
     * all sums are zero.
     */
    private String calReadType(Row row) {
        String type = null;
        Set<String> outQtyCols = getOutQtyCols();
        for (String qtyCol : getBalQtyCols()) {
            int compare = row.getBigDecimal(qtyCol)
                    .add(row.getBigDecimal(balanceTB.toOldSpCol(qtyCol)))
                    .compareTo(BigDecimal.ZERO);
            if (compare == 0) {
                continue;
            }
            boolean contains = outQtyCols.contains(qtyCol);
            if ((contains && compare > 0)
                    || (!contains && compare < 0)) {
                // 数据减少
                this.generatedDecreaseQty = true;
                return "1";
            }
            type = "0";
        }
        return type;
    }

    /**
     * In sync mode always returns "0" but still records whether a decrease occurred, so plugins
     * are told through generatedDecreaseQty. In async mode it returns "1" for a decrease and "0"
     * otherwise.
     */
    private String calReadType(Map<String, Object> params, Set<String> qtyCols) {
        if (this.sync) {
            // The flag is never reset, so after the first decrease the check is skipped for the
            // rest of the run.
            if (!this.generatedDecreaseQty && isDecreaseQty(params, qtyCols)) {
                this.generatedDecreaseQty = true;
            }
            return "0";
        } else {
            boolean result = isDecreaseQty(params, qtyCols);
            if (result) {
                this.generatedDecreaseQty = true;
            }
            return result ? "1" : "0";
        }
    }

    /**
     * Looks only at the sign of each value already placed in params. For example, an OUT column
     * holding 2, or a non-OUT column holding -1, returns true; all zeros return false.
     */
    private boolean isDecreaseQty(Map<String, Object> params, Set<String> qtyCols) {
        Set<String> outQtyCols = getOutQtyCols();
        for (String qtyCol : qtyCols) {
            int flag = ((BigDecimal) params.get(qtyCol)).compareTo(BigDecimal.ZERO);
            boolean contains = outQtyCols.contains(qtyCol);
            if ((contains && flag > 0)
                    || (!contains && flag < 0)) {
                // 数据减少
                return true;
            }
        }
        return false;
    }

    /**
     * Writes a removal row (movetype "0", cover flag "0") built from the old snapshot side. Its
     * read type is judged from the old quantities.
     */
    private void handleOldSpData(Row row, List<Object[]> spRecords,
                                 Set<String> oldKeys) {
        Map<String, Object> params = getOldSpData(row);
        params.put("movetype", "0");
        params.put("coverflag", "0");
        params.put("readtype", calReadType(params, getBalQtyCols()));
        spRecords.add(BalEngineUtil.parseParams(params, this.balanceTB.getInsertCols()));
        // Records the old keycol so that tryCreateRealBal can check that the record still exists
        // or can be restored from the archive.
        if (this.checkKeyColArchive) {
            oldKeys.add(row.getString(this.balanceTB.toOldSpCol("keycol")));
        }
    }

    /**
     * Every value comes from the old-prefixed columns, including the id, so a removal row reuses
     * the old snapshot's id. An add row gets a fresh one.
     */
    private Map<String, Object> getOldSpData(Row row) {
        Map<String, Object> params = this.getDefaultParams();
        params.put("id", row.get(this.balanceTB.toOldSpCol("id")));
        // The period column is set only for per-period tables. It holds the old snapshot's period,
        // so the removal is booked in the period where the old row was.
        if (this.balanceTB.isPerBal()) {
            String periodCol = this.balanceTB.getPeriodCol();
            params.put(periodCol, row.getInteger(this.balanceTB.toOldSpCol(periodCol)));
        }
        params.put("keycol", row.getString(this.balanceTB.toOldSpCol("keycol")));
        params.put("billno", row.get(this.balanceTB.toOldSpCol("billno")));
        params.put("entryseq", row.get(this.balanceTB.toOldSpCol("entryseq")));
        params.put("billid", row.get(this.balanceTB.toOldSpCol("billid")));
        params.put("entryid", row.get(this.balanceTB.toOldSpCol("entryid")));

        for (String col : getBalQtyCols()) {
            params.put(col, row.getBigDecimal(this.balanceTB.toOldSpCol(col)));
        }

        for (String col : this.balanceTB.getCoverCols()) {
            params.put(col, row.get(this.balanceTB.toOldSpCol(col)));
        }
        return params;
    }

    /**
     * Computes the dimension key from the rule's update key columns, then delegates to the
     * four-argument overload.
     */
    private void handleNewSpData(Row row, Map<String, Key> keyMap,
                                 List<Object[]> spRecords) {
        Key key = BalEngineUtil.calKey(row, this.rule.getUpdateKeyCol());
        handleNewSpData(row, keyMap, key, spRecords);
    }

    /**
     * Registers the key for balance creation and writes an add row with cover flag "1". Its read
     * type is judged from the rule's occupy columns for update, not from the balance quantity
     * columns.
     */
    private void handleNewSpData(Row row, Map<String, Key> keyMap, Key key,
                                 List<Object[]> spRecords) {
        key.setRddColValues(getRddColValues(row));
        // Per-period tables key the map by period plus dimension. For example, period 202403 and
        // key "K1" give "202403_K1", which tryCreatePerBal later splits back apart. The period
        // comes from the row's period column, while getNewSpData computes the snapshot period
        // through the rule's period policy.
        String keyStr = this.balanceTB.isPerBal()
                ? calPeriodKey(key.getKeyStr(), row.getInteger(this.balanceTB.getPeriodCol()))
                : key.getKeyStr();
        // A later row with the same map key replaces the earlier Key object, so its redundant
        // column values are the ones used.
        keyMap.put(keyStr, key);
        Map<String, Object> params = getNewSpData(row, key.getKeyStr());
        params.put("movetype", "1");
        params.put("coverflag", "1");
        params.put("readtype", calReadType(params, this.rule.getOccCol4Update()));
        spRecords.add(BalEngineUtil.parseParams(params, this.balanceTB.getInsertCols()));
    }

    /**
     * Gives each add row a fresh global id. For per-period tables the period is derived by the
     * rule's period policy from the row.
     */
    private Map<String, Object> getNewSpData(Row row, String keyColVal) {
        Map<String, Object> params = this.getDefaultParams();
        params.put("id", DB.genGlobalLongId());
        if (this.balanceTB.isPerBal()) {
            int period = this.rule.getPerCalPolicy().calPeriodVal(row);
            params.put(this.balanceTB.getPeriodCol(), period);
        }
        params.put("keycol", keyColVal);
        params.put("billno", row.get("billno"));
        params.put("entryseq", row.get("entryseq"));
        params.put("billid", row.get("billid"));
        params.put("entryid", row.get("entryid"));

        for (String col : this.getBalQtyCols()) {
            params.put(col, row.getBigDecimal(col));
        }
        for (String col : this.balanceTB.getCoverCols()) {
            params.put(col, row.get(col));
        }
        return params;
    }

    /**
     * Built once and returned as the same mutable map on every call. Each row's builder overwrites
     * the row-specific entries, so callers must call parseParams before requesting the next map.
     */
    private Map<String, Object> getDefaultParams() {
        if (this.defaultParam == null) {
            this.defaultParam = new HashMap<>(16);
            this.defaultParam.put("billname", this.ctx.getEntityNumber());
            this.defaultParam.put("updatetime", this.txId);
            this.defaultParam.put("updatetype", this.rule.getUpdateType());
            this.defaultParam.put("updaterule", this.rule.getId());
            this.defaultParam.put("status", "A");
            this.defaultParam.put("isnew", "1");
            this.defaultParam.put("sync", sync ? "1" : "0");
        }
        return this.defaultParam;
    }

    /**
     * Returns null rather than an empty map when the rule has no redundant columns; putRddColValue
     * skips a null map.
     */
    private Map<String, Object> getRddColValues(Row row) {
        Set<String> cols = rule.getRddCol4Update();
        if (cols.isEmpty()) {
            return null;
        }
        Map<String, Object> result = new HashMap<>(cols.size());
        for (String col : cols) {
            result.put(col, row.get(col));
        }
        return result;
    }


    private String calPeriodKey(String dimKey, int period) {
        return period + "_" + dimKey;
    }

    /**
     * Replaces data with the rows createTempSpData will walk. For a forward operation, the current
     * data is fully joined with the old snapshot rows on billid and entryid. Matched entries share
     * a row, and entries found on only one side keep nulls on the other. A reverse operation uses
     * only the old rows.
     */
    private void handleData() {
        DataSet oldSpData = BalEngineUtil.queryOldSpData(rule, ctx.getBillIds(), ctx.getEntryIds());
        if (ignoreCover4Zero && forwardOp) {
            // Field indexes are resolved once per side; the old side uses the old-prefixed names
            // of the same quantity columns.
            String[] qtyCols = getBalQtyCols().toArray(new String[0]);
            int[] qtyColIdxs = new int[qtyCols.length];
            int[] oldQtyColIdxs = new int[qtyCols.length];
            RowMeta oldRowMeta = oldSpData.getRowMeta();
            RowMeta rowMeta = data.getRowMeta();
            int len = qtyCols.length;
            for (int i = 0; i < len; i++) {
                qtyColIdxs[i] = rowMeta.getFieldIndex(qtyCols[i]);
                oldQtyColIdxs[i] = oldRowMeta.getFieldIndex(balanceTB.toOldSpCol(qtyCols[i]));
            }
            // The same filter class is applied to both sides, each with its own index array. This
            // happens before the join, so filtered rows never reach the pairing.
            oldSpData = oldSpData.filter(new IgnoreCoverFilterFunc(oldQtyColIdxs));// oldQtyCols
            data = data.filter(new IgnoreCoverFilterFunc(qtyColIdxs));// qtyCols
        }

        if (forwardOp) {
            JoinDataSet joinData = data.fullJoin(oldSpData)
                    .on("billid", balanceTB.toOldSpCol("billid"))
                    .on("entryid", balanceTB.toOldSpCol("entryid"));
            // Keeps every field from both sides, so later code can read new columns by name and
            // old ones through toOldSpCol.
            data = joinData.select(data.getRowMeta().getFieldNames(), oldSpData.getRowMeta().getFieldNames()).finish();
            if (engineDistinctEntryId) {
                data = BalEngineUtil.distinctEntryId(data, "entryid", balanceTB.toOldSpCol("entryid"));
            }
        } else {
            // 反审核阶段：只要查询出旧快照数据即可
            data = oldSpData.addNullField("entryid");
        }
    }

    /**
     * Lazy cache; the set is built from the table on first use and reused afterwards.
     */
    private Set<String> getBalQtyCols() {
        if (this.balQtyCol == null) {
            this.balQtyCol = BalEngineUtil.getBalQtyCols(this.balanceTB);
        }

        return this.balQtyCol;
    }

    /**
     * Lazy cache of the table's OUT-type columns. Decrease checks use it to invert the sign rule
     * for outbound quantities.
     */
    private Set<String> getOutQtyCols() {
        if (outQtyCol == null) {
            outQtyCol = balanceTB.getColsByDataType(BizDataType.OUT);
        }

        return outQtyCol;
    }

    /**
     * Lazy cache, so all three plugin phases run the same plugin instances.
     */
    private List<IBalanceUpdatePlugin> getPlugins() {
        if (this.plugins == null) {
            this.plugins = BalEngineUtil.getTbPlugin(this.balanceTB);
        }

        return this.plugins;
    }

    /**
     * A unique-key error on the first attempt usually means another run inserted the same balance
     * record first. The second attempt filters existing keys again and then creates the rest. If
     * it fails the same way, a business exception is thrown.
     */
    private void tryCreateBalRecord(Map<String, Key> keyMap, Set<String> oldKeys) {
        boolean needRetry = tryCreateInNewTX(keyMap, oldKeys, true);
        if (needRetry) {
            tryCreateInNewTX(keyMap, oldKeys, false);
        }
    }

    /**
     * Drops keys already known to the key cache and returns early when none are left. After a
     * successful creation it adds the keys to the cache. Returns true only when a unique-key error
     * should be retried; other errors are rethrown.
     */
    private boolean tryCreateInNewTX(Map<String, Key> keyMap, Set<String> oldKeys, boolean needRetry) {
        KeyColCache.filterByCache(cacheKey4KeyCol, keyMap, oldKeys);
        if (keyMap.size() + oldKeys.size() == 0) {
            return false;
        }
        try {
            if (this.balanceTB.isPerBal()) {
                this.tryCreatePerBal(keyMap);
            } else {
                this.tryCreateRealBal(keyMap, oldKeys);
            }
            KeyColCache.addCache(cacheKey4KeyCol, keyMap, oldKeys);
            return false;
        } catch (Throwable e) {
            if (BalLogUtil.isUniqueError(e)) {
                if (needRetry) {
                    return true;
                }
                throw new KDBizException(ResManager.loadKDString(
                        "isUniqueError出现了插入相同的余额记录的情况，请业务重新执行操作。", "BalEngine_0", "bos-biz-balance"));
            }
            throw e;
        }
    }

    /**
     * Drops keys already present in the table, then tries to restore the rest from the archive.
     * Old keys that are still missing, and that are not also new keys, cannot be built here. They
     * stop the update with an error, or in re-calc mode only record a warning. The remaining new
     * keys are then created.
     */
    private void tryCreateRealBal(Map<String, Key> keyMap, Set<String> oldKeys) {

        BalLogUtil.info("BalEngine.tryCreateRealBal start： newkey size = {}, oldkey size = {}", keyMap.size(), oldKeys.size());
        Set<String> allKeys = new HashSet<>(oldKeys);
        allKeys.addAll(keyMap.keySet());
        // 排除余额表中已存在的维度
        QFilter fs = new QFilter("keycol", "in", allKeys);
        // Removing from all three collections keeps them consistent, so only keys truly absent
        // from the table go on to the archive step.
        try (DataSet dbKeys = QueryServiceHelper.queryDataSet("tryCreateRealBal", this.balanceTB.getName(), "keycol", fs.toArray(), null)) {
            int idx = dbKeys.getRowMeta().getFieldIndex("keycol");
            for (Row row : dbKeys) {
                String keycol = row.getString(idx);
                keyMap.remove(keycol);
                oldKeys.remove(keycol);
                allKeys.remove(keycol);
            }
        }
        if (allKeys.isEmpty()) {
            BalLogUtil.info("BalEngine.tryCreateRealBal no key need create");
            return;
        }
        // 从归档中恢复余额记录
        Set<String> reBuildKeys = reBuildFromArchive(allKeys);
        for (String key : reBuildKeys) {
            keyMap.remove(key);
            oldKeys.remove(key);
        }
        // A missing old key has no Key object with column values, so it can only be restored, not
        // created. Removing the new keys first avoids reporting a key that this run will create
        // anyway.
        if (!oldKeys.isEmpty()) {
            // 旧维度中排除本次新增的维度
            oldKeys.removeAll(keyMap.keySet());
            if (!oldKeys.isEmpty()) {
                // 旧维度无法恢复时, 非重算模式下报错
                String msg = ResManager.loadKDString("余额记录不存在，且不能自动恢复，不能执行余额更新操作。", "BalEngine_1", "bos-biz-balance");
                if (!ctx.isReCalMode()) {
                    BalLogUtil.warn(msg + "oldKeys=" + oldKeys);
                    throw new KDBizException(msg);
                }
                BalLogUtil.saveWarn("BalEngine", rule.getRuleNo(), "tryCreateRealBal", msg + "oldKeys=" + oldKeys);
            }
        }
        this.doCreateRealBal(keyMap);

    }

    /**
     * Builds one record per Key from its column values, redundant values, a fresh id, keycol and
     * modify time. The records are sorted by keycol and saved in their own new transaction, so
     * they commit even if the caller later rolls back.
     */
    private void doCreateRealBal(Map<String, Key> keyMap) {
        if (keyMap.isEmpty()) {
            return;
        }
        DynamicObject[] records = new DynamicObject[keyMap.size()];

        int index = 0;
        // One id per key, consumed in the same order as keyMap.values() through index.
        long[] globalLongIds = DB.genGlobalLongIds(keyMap.size());
        for (Key key : keyMap.values()) {
            records[index] = BusinessDataServiceHelper.newDynamicObject(this.balanceTB.getName());
            for (Map.Entry<String, Object> values : key.getColValues().entrySet()) {
                records[index].set(values.getKey(), values.getValue());
            }
            this.putRddColValue(records[index], key);
            records[index].set("id", globalLongIds[index]);
            records[index].set("keycol", key.getKeyStr());
            if (this.modifyTimeCol != null) {
                records[index].set(this.modifyTimeCol, this.now);
            }
            index++;
        }
        // 根据keycol进行排序
        Arrays.sort(records, (a, b) -> a.getString("keycol").compareTo(b.getString("keycol")));
        try (TXHandle tx = TX.requiresNew("tryCreateRealBal")) {
            try {
                SaveServiceHelper.save(records);
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }

    }

    /**
     * Loads archived records for the given keys. In one new transaction it saves them back,
     * without touching their modify date, and deletes them from the backup table. Returns the
     * restored keys. Any failure is only logged and yields an empty set, so the caller treats
     * those keys as not restored.
     */
    private Set<String> reBuildFromArchive(Set<String> allKeys) {
        BalLogUtil.info("BalEngine.reBuildFromArchive start allKeys size = " + allKeys.size());
        try {
            Map<String, DynamicObject> records = BalRecordSplitManager.loadBalBackRecordByKeycol(balanceTB, allKeys);
            Set<String> keySet = records.keySet();
            if (!records.isEmpty()) {
                String delSql = "DELETE FROM " + this.balanceTB.getColBackTb()
                        + " WHERE FKEYCOL " + QFUtil.getIdsFilter(keySet, true);
                try (TXHandle tx = TX.requiresNew("reBuildFromArchive")) {
                    try {
                        OperateOption option = OperateOption.create();
                        option.setVariableValue("updateModifyDate", "false");// 不改修改时间
                        SaveServiceHelper.save(records.values().toArray(new DynamicObject[0]), option);
                        DB.execute(balanceTB.getDbRoute(), delSql);
                    } catch (Throwable e) {
                        tx.markRollback();
                        throw e;
                    }
                }
                return keySet;
            }
        } catch (Throwable t) {
            BalLogUtil.saveError("BalEngine", "allKeys size = " + allKeys.size(), "reBuildFromArchive", t);
        }
        return Collections.emptySet();
    }

    /**
     * -1 means not yet known, 1 sharded and 0 not sharded. The constructor may preset 1.
     */
    private int enableXDBFlag = -1;

    private boolean isEnableXDB() {
        if (enableXDBFlag == -1) {
            enableXDBFlag = DB.isSharded(this.balanceTB.getTb()) ? 1 : 0;
        }
        return enableXDBFlag == 1;
    }

    /**
     * Groups the period-prefixed keys by period in a TreeMap, so periods are created in ascending
     * order. For example, "202401_K1" and "202403_K1" give 202401 → {K1} and 202403 → {K1}. The
     * earlier period is handled first, so the later one sees its record.
     */
    private void tryCreatePerBal(Map<String, Key> keyMap) {
        BalLogUtil.info("BalEngine.tryCreatePerBal start");
        TreeMap<Integer, Set<String>> periodGroup = new TreeMap<>();
        for (String keyStr : keyMap.keySet()) {
            String[] periodKey = unCalPeriodKey(keyStr);
            String key = periodKey[1];
            int period = Integer.parseInt(periodKey[0]);
            periodGroup.computeIfAbsent(period, k -> new HashSet<>()).add(key);
        }
        for (Map.Entry<Integer, Set<String>> entry : periodGroup.entrySet()) {
            this.tryCreateSinglePeriod(entry.getKey(), entry.getValue(), keyMap);
        }
    }

    /**
     * Splits at the first underscore only, so a dimension key that itself contains underscores
     * stays whole.
     */
    private String[] unCalPeriodKey(String key) {
        int index = key.indexOf("_");
        return new String[]{key.substring(0, index), key.substring(index + 1)};
    }

    /**
     * Skips periods whose keys all exist. Otherwise it locks the remaining keys inside an outer
     * transaction that is always rolled back, and creates the records in a nested new transaction.
     * It force-unlocks after the outer transaction closes.
     */
    private void tryCreateSinglePeriod(int period, Set<String> keySet, Map<String, Key> keyMap) {
        List<String> keys = filterExist(period, keySet);
        if (keys == null) {
            return;
        }
        BalLogUtil.info("BalEngine.tryCreateSinglePeriod start: period = " + period + " keySize = " + keySet.size());
        List<Object[]> lockParams = buildLockParams(keys);
        try (TXHandle lockTx = TX.requiresNew("applyCreateBal").setRollback(true);) {
            BalEngineUtil.lockUpdate(this.balanceTB, lockParams);
            try (TXHandle tx = TX.requiresNew("tryCreateSinglePeriod")) {
                try {
                    createSinglePeriod(period, keys, keyMap);
                } catch (Exception e) {
                    tx.markRollback();
                    throw e;
                }
            }

        }
        BalEngineUtil.forceUnLockUpdate(this.balanceTB);

    }

    private List<Object[]> buildLockParams(List<String> keys) {
        List<Object[]> lockParams = new ArrayList<>(keys.size());
        for (String keycol : keys) {
            lockParams.add(new Object[]{keycol});
        }
        return lockParams;
    }

    /**
     * Removes from the given set every key that already has a record starting at this exact
     * period, so it changes the caller's set. Returns the rest sorted, or null when none remain.
     */
    private List<String> filterExist(int period, Set<String> keys) {
        QFilter fs = new QFilter(this.balanceTB.getPeriodCol(), "=", period);
        fs.and("keycol", "in", keys);
        try (DataSet keyData = QueryServiceHelper.queryDataSet("filterExist", this.balanceTB.getName(), "keycol", fs.toArray(), null)) {
            int keyIdx = keyData.getRowMeta().getFieldIndex("keycol");
            for (Row row : keyData) {
                keys.remove(row.getString(keyIdx));
            }
        }
        if (keys.isEmpty()) {
            return null;
        }
        List<String> notExistKeys = new ArrayList<>(keys);
        Collections.sort(notExistKeys);
        return notExistKeys;
    }

    /**
     * Reads each key's records whose end period lies after the target period, reduced to one row
     * per key. New records are built from how the target period falls against that row. Keys
     * without any such record get an open-ended record from the period to END_PER.
     */
    private void createSinglePeriod(int period, List<String> keys, Map<String, Key> keyMap) {
        Set<String> cols = this.balanceTB.getColsByDataType(BizDataType.BAL);
        String periodCol = this.balanceTB.getPeriodCol();
        String endPeriodCol = this.balanceTB.getEndPeriodCol();

        cols.add("id");
        cols.add("keycol");
        cols.add(periodCol);
        cols.add(endPeriodCol);

        Set<String> yearCols = this.balanceTB.getColsByDataType(BizDataType.YEAR_IN, BizDataType.YEAR_OUT);
        cols.addAll(yearCols);
        Set<String> otherCols = this.balanceTB.getColsByDataType(BizDataType.COVER, BizDataType.AUX);
        otherCols.remove("keycol");
        cols.addAll(otherCols);

        String selectCols = String.join(",", cols);
        QFilter fs = new QFilter("keycol", "in", keys);
        // The filter end > period guarantees that every returned record ends after the target
        // period.
        fs.and(endPeriodCol, ">", period);
        DataSet datas = null;
        try {
            datas = QueryServiceHelper.queryDataSet("BalEngine.createSinglePeriod", this.balanceTB.getName(), selectCols, fs.toArray(), null);
            // 按维度分组
            datas = datas.groupBy(new String[]{"keycol"}).reduceGroup(new PeriodReduceGroup(datas.getRowMeta(), periodCol));
            Map<String, DynamicObject> newRecords = new HashMap<>(16);
            Map<String, DynamicObject> splitNewRecords = new HashMap<>(16);
            List<Object[]> updateParams = new ArrayList<>();
            Set<String> notExistKeys = new HashSet<>(keys);
            for (Row row : datas) {
                String key = row.getString("keycol");
                String keyStr = calPeriodKey(key, period);
                notExistKeys.remove(key);
                int startPer = row.getInteger(periodCol);
                int endPer = row.getInteger(endPeriodCol);
                // 需要判断是否存在该数据
                if (startPer == period) {
                    // 快照已经存在
                    continue;
                }
                // 当前期间落在已有记录的期间范围内, 需要切分
                if (startPer < period && period < endPer) {
                    DynamicObject splitRecord = getNewRecord(keyMap.get(keyStr));
                    splitNewRecords.put(key, splitRecord);
                    splitRecord.set(periodCol, period);
                    splitRecord.set(endPeriodCol, row.get(endPeriodCol));
                    copyOtherCols(splitRecord, otherCols, row);
                    updateParams.add(new Object[]{
                            now/*修改时间*/,
                            period/*原记录新的结束期间*/,
                            row.get("id")/*原记录id*/});
                    continue;
                }
                // 新增新期间数据对应的快照数据
                DynamicObject record = getNewRecord(keyMap.get(keyStr));
                newRecords.put(key, record);
                record.set(periodCol, period);
                record.set(endPeriodCol, row.get(periodCol));
                copyOtherCols(record, otherCols, row);
                // 起始期间与当前期间同年则沿用年累计字段值, 否则重置
                handleYearCols(period, yearCols, startPer, row, record);
            }

            // Keys that the query never returned have no later record, so their new record stays
            // open up to END_PER.
            for (String notExistKey : notExistKeys) {
                DynamicObject record = getNewRecord(keyMap.get(calPeriodKey(notExistKey, period)));
                record.set(periodCol, period);
                record.set(endPeriodCol, END_PER);
                newRecords.put(notExistKey, record);
            }
            // 保存起始期间数据
            saveNewRecords(newRecords);
            // (存在占位快照的期间数据需要对其进行切分)
            // 1.缩减占位期间数据
            // 2.生成新期间数据
            // 3.(对于切分数据产生是否需要重置年字段值)
            saveSplitNewRecords(splitNewRecords, updateParams, period, periodCol, yearCols);
        } finally {
            if (datas != null) {
                datas.close();
            }
        }

    }

    /**
     * Does nothing without split records. Otherwise it runs one of two paths in a single new
     * transaction, chosen by whether the balance table is sharded.
     */
    private void saveSplitNewRecords(Map<String, DynamicObject> splitNewRecords, List<Object[]> updateParams, int period, String periodCol, Set<String> yearCols) {
        boolean enableXDB = isEnableXDB();
        if (!splitNewRecords.isEmpty()) {
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    if (enableXDB) {
                        handleSplitNewRecords4XDB(splitNewRecords, updateParams, period, periodCol, yearCols);
                    } else {
                        handleSplitNewRecords(splitNewRecords, updateParams, period, periodCol, yearCols);
                    }

                } catch (Throwable e) {
                    tx.markRollback();
                    throw e;
                }
            }

        }
    }

    /**
     * Does not update the originals in place. It reads them completely, copies them into new
     * objects with fresh ids, the new end period and modify time, deletes the originals and saves
     * the copies. For each split record, every INIT-type column and its "_bal" counterpart are
     * seeded from the original's "_bal" value.
     */
    private void handleSplitNewRecords4XDB(Map<String, DynamicObject> splitNewRecords, List<Object[]> updateParams, int period, String periodCol, Set<String> yearCols) {
        Map<Object, Object[]> paramMap = new HashMap<>(16);
        for (Object[] updateParam : updateParams) {
            // Index 2 of each update entry is the original record id, so the map finds the new
            // modify time (index 0) and end period (index 1) by id.
            paramMap.put(updateParam[2], updateParam);
        }
        Object[] ids = paramMap.keySet().toArray();
        Set<String> cols = this.balanceTB.getAllTypeCols();
        cols.add("id");
        cols.add("keycol");
        QFilter fs = new QFilter("id", "in", ids);
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(this.balanceTB.getName());
        List<DynamicObject> newRecords = new ArrayList<>();
        try (DataSet datas = QueryServiceHelper.queryDataSet("handleSplitNewRecords4XDB", this.balanceTB.getName(), String.join(",", cols), fs.toArray(), null);) {
            Set<String> initQtyCols = this.balanceTB.getColsByDataType(BizDataType.INIT);
            String endPeriodCol = this.balanceTB.getEndPeriodCol();
            for (Row data : datas) {
                DynamicObject newRecord = BusinessDataServiceHelper.newDynamicObject(this.balanceTB.getName());
                for (String col : cols) {
                    newRecord.set(col, data.get(col));
                }
                // 缩减原记录的结束期间
                newRecords.add(newRecord);
                Long id = data.getLong("id");
                newRecord.set(this.modifyTimeCol, paramMap.get(id)[0]);
                newRecord.set(endPeriodCol, paramMap.get(id)[1]);

                String key = data.getString("keycol");
                DynamicObject splitRecord = splitNewRecords.get(key);
                for (String qtyCol : initQtyCols) {
                    Object qty = data.get(qtyCol + "_bal");
                    splitRecord.set(qtyCol, qty);
                    splitRecord.set(qtyCol + "_bal", qty);
                }
                // 新快照
                this.handleYearCols(period, yearCols, data.getInteger(periodCol), data, splitRecord);
            }
        }
        // The copies get new ids before the originals are deleted, so a copy is saved as a new row
        // rather than an update of the old one.
        long[] newIds = DB.genGlobalLongIds(newRecords.size());
        for (int i = 0; i < newIds.length; i++) {
            newRecords.get(i).set("id", newIds[i]);
        }
        DeleteServiceHelper.delete(dataEntityType, ids);
        SaveServiceHelper.save(newRecords.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(splitNewRecords.values().toArray(new DynamicObject[0]));
    }

    /**
     * Shortens the originals with one batch UPDATE. It then reads their year and balance columns
     * by id to seed each split record's INIT columns from the "_bal" values, and applies the year
     * rule before saving the split records.
     */
    private void handleSplitNewRecords(Map<String, DynamicObject> splitNewRecords, List<Object[]> updateParams, int period, String periodCol, Set<String> yearCols) {
        // 缩减原记录的结束期间
        DB.executeBatch(this.balanceTB.getDbRoute(), this.getUpdatePeriodSQL(), updateParams);
        QFilter idFs = new QFilter("id", "in", updateParams.stream().map(param -> param[2]).collect(Collectors.toList()));
        Set<String> select = this.balanceTB.getColsByDataType(BizDataType.YEAR_IN, BizDataType.YEAR_OUT, BizDataType.BAL);
        select.add("keycol");
        select.add(periodCol);
        try (DataSet qtyDatas = QueryServiceHelper.queryDataSet("handleSplitNewRecords", this.balanceTB.getName(), String.join(",", select), idFs.toArray(), null);) {
            Set<String> initQtyCols = this.balanceTB.getColsByDataType(BizDataType.INIT);
            for (Row qtyData : qtyDatas) {
                String key = qtyData.getString("keycol");
                DynamicObject splitRecord = splitNewRecords.get(key);
                for (String qtyCol : initQtyCols) {
                    Object qty = qtyData.get(qtyCol + "_bal");
                    splitRecord.set(qtyCol, qty);
                    splitRecord.set(qtyCol + "_bal", qty);
                }
                // 新快照
                this.handleYearCols(period, yearCols, qtyData.getInteger(periodCol), qtyData, splitRecord);
            }
        }
        SaveServiceHelper.save(splitNewRecords.values().toArray(new DynamicObject[0]));
    }

    /**
     * Assigns fresh ids to all new records and saves them in their own new transaction; an empty
     * map does nothing.
     */
    private void saveNewRecords(Map<String, DynamicObject> newRecords) {
        if (!newRecords.isEmpty()) {
            long[] ids = DB.genGlobalLongIds(newRecords.size());

            int i = 0;
            for (DynamicObject record : newRecords.values()) {
                record.set("id", ids[i++]);
            }
            try (TXHandle tx = TX.requiresNew()) {
                try {
                    SaveServiceHelper.save(newRecords.values().toArray(new DynamicObject[0]));
                } catch (Throwable e) {
                    tx.markRollback();
                    throw e;
                }
            }

        }
    }

    private void copyOtherCols(DynamicObject splitRecord, Set<String> otherCols, Row row) {
        for (String otherCol : otherCols) {
            splitRecord.set(otherCol, row.get(otherCol));
        }
    }

    /**
     * Builds an UPDATE that sets the modify-time field and the end-period field, then matches fid.
     * The placeholder order matches the {modify time, end period, id} arrays built in
     * createSinglePeriod. The table mapping of the end-period column is appended directly to the
     * table name.
     */
    private String getUpdatePeriodSQL() {
        // 更新修改时间和结束期间
        String tb = this.balanceTB.getTb();
        StringBuilder sql = new StringBuilder(" UPDATE ");
        sql.append(tb).append(this.balanceTB.getColTbMap().get(this.balanceTB.getEndPeriodCol()));
        sql.append(" SET ").append(this.balanceTB.getColFieldMap().get(this.balanceTB.getModifyTimeCol()))
                .append(" = ? ,").append(this.balanceTB.getColFieldMap().get(this.balanceTB.getEndPeriodCol()))
                .append(" = ? WHERE ");
        sql.append("fid").append(" = ?");
        return sql.toString();

    }

    /**
     * Integer division by 100 compares the values with their last two digits dropped. For example,
     * start 202401 and period 202412 both give 2024, so year values are carried over; start 202312
     * against 202401 resets them to zero.
     */
    private void handleYearCols(int period, Set<String> yearCols, int startPer, Row row, DynamicObject record) {
        if (yearCols.isEmpty()) {
            return;
        }
        if (startPer / 100 == period / 100) {
            // 年字段累积
            for (String yearCol : yearCols) {
                record.set(yearCol, row.get(yearCol));
            }
        } else {
            // 重置年字段
            for (String yearCol : yearCols) {
                record.set(yearCol, BigDecimal.ZERO);
            }
        }
    }

    /**
     * Fills a new record with the key's dimension values, redundant values, keycol and modify
     * time. No id is set here; saveNewRecords and the split paths assign ids later.
     */
    private DynamicObject getNewRecord(Key key) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject(this.balanceTB.getName());
        for (Map.Entry<String, Object> values : key.getColValues().entrySet()) {
            record.set(values.getKey(), values.getValue());
        }
        this.putRddColValue(record, key);
        record.set("keycol", key.getKeyStr());
        if (this.modifyTimeCol != null) {
            record.set(this.modifyTimeCol, this.now);
        }
        return record;
    }

    private void putRddColValue(DynamicObject record, Key key) {
        Map<String, Object> rddColValues = key.getRddColValues();
        if (rddColValues == null) {
            return;
        }
        for (Map.Entry<String, Object> values : rddColValues.entrySet()) {
            record.set(values.getKey(), values.getValue());
        }
    }


    /**
     * 余额更新前(第一阶段)
     */
    private void beforeUpdate() {
        // A forward operation calls beforeUpdate and a reverse one beforeRollback. Each call's
        // time is added to pluginUseTime.
        List<IBalanceUpdatePlugin> ps = getPlugins();
        BalanceUpdateArgs args = this.createPluginArgs();
        for (IBalanceUpdatePlugin plugin : ps) {
            String pluginName = plugin.getClass().getName();
            long t = System.currentTimeMillis();
            BalLogUtil.info(pluginName + ".beforeUpdate start");
            if (forwardOp) {
                plugin.beforeUpdate(args);
            } else {
                plugin.beforeRollback(args);
            }
            t = System.currentTimeMillis() - t;
            BalLogUtil.info(pluginName + ".beforeUpdate end: " + t + "ms");
            pluginUseTime += t;

        }
    }


    private void beforeJoinUpdate() {
        // With checkSpCount on, plugins are skipped when no snapshot rows were inserted;
        // afterUpdate follows the same rule.
        if (checkSpCount && spDataCount == 0) {
            BalLogUtil.info("BalEngine.beforeJoinUpdate no need to run : checkSpCount = {}, spDataCount = {}",
                    checkSpCount, spDataCount);
            return;
        }
        List<IBalanceUpdatePlugin> ps = getPlugins();
        BalanceUpdateArgs args = this.createPluginArgs();
        // Both flags are set on the shared args object, so afterUpdate receives the same values.
        args.setGeneratedSpData(spDataCount != 0);
        args.setGeneratedDecreaseQty(generatedDecreaseQty);
        for (IBalanceUpdatePlugin plugin : ps) {
            String pluginName = plugin.getClass().getName();
            long t = System.currentTimeMillis();
            BalLogUtil.info(pluginName + ".beforeJoinUpdate start");
            plugin.beforeJoinUpdate(args);
            t = System.currentTimeMillis() - t;
            BalLogUtil.info(pluginName + ".beforeUpdate end: " + t + "ms");
            pluginUseTime += t;
        }
    }

    /**
     * One args object is created and reused by every plugin phase in this run, so anything set on
     * it carries over to the next phase.
     */
    private BalanceUpdateArgs createPluginArgs() {
        if (this.args == null) {
            BalanceUpdateArgs args = new BalanceUpdateArgs();
            args.setCtx(this.ctx);
            args.setRule(this.rule);
            args.setUpdateTime(txId);
            this.args = args;
        }
        return this.args;
    }

    /**
     * 余额更新后(第二阶段)
     */
    private void afterUpdate() {
        if (checkSpCount && spDataCount == 0) {
            BalLogUtil.info("BalEngine.afterUpdate no need to run : checkSpCount = {}, spDataCount = {}", checkSpCount, spDataCount);
            return;
        }
        List<IBalanceUpdatePlugin> ps = getPlugins();
        BalanceUpdateArgs args = this.createPluginArgs();
        args.setGeneratedSpData(spDataCount != 0);
        args.setGeneratedDecreaseQty(generatedDecreaseQty);
        for (IBalanceUpdatePlugin plugin : ps) {
            String pluginName = plugin.getClass().getName();
            long t = System.currentTimeMillis();
            BalLogUtil.info(pluginName + ".afterUpdate start");
            plugin.afterUpdate(args);
            t = System.currentTimeMillis() - t;
            BalLogUtil.info(pluginName + ".afterUpdate end: " + t + "ms");
            pluginUseTime += t;

        }
    }


    /**
     * 获取余额更新规则
     */
    @Override
    public UpdateRule getRule() {
        return this.rule;
    }


    /**
     * Null-safe close of the current data set; createTempSpData calls it once its loop ends.
     */
    void close() {
        if (this.data != null) {
            this.data.close();
        }
    }
}
