/*
 * Drains pending balance-transaction notification records from a per-database table and passes
 * them on, either as messages on a partitioned MQ queue or as direct calls to a balance service.
 * run loads the settings for the balance named in the NotifyMsg. doNotify then takes a distributed
 * lock, optionally waits, and calls pubTxMsg. In part-async mode pubTxMsg publishes transaction
 * ids in one pass; otherwise it first moves rows from a temporary table into the message table and
 * then publishes them page by page. Published ids are buffered and stamped with FPUBLISHTIME in
 * batches, failed service calls are buffered and retried once, and both buffers are flushed as
 * they fill and again at the end of run.
 */
package kd.bos.bal.business.consumer;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.bal.business.core.BalConfig;
import kd.bos.bal.business.core.BalInnerUtil;
import kd.bos.bal.business.core.BalManager;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.bal.common.QFUtil;
import kd.bos.bal.servicehelper.BalServiceHelper;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.support.partition.PartitionStrategy;

import org.apache.commons.lang3.StringUtils;

/**
 * 清理数据库中消息，并发送MQ或者调用本地服务处理事务
 */
class BalTxNotifyTask implements Runnable {

    /**
     * Static cache for the "bal" app, used only to hold a flag under the lock key meaning a
     * notification arrived while another task held the lock.
     */
    private static IAppCache cache = AppCache.get("bal");
    /**
     * The trigger message; it supplies the database route key, balance name, app id, lock key and
     * whether this is a part-async run.
     */
    private NotifyMsg info;

    private DBRoute occDb;
    private String balName;
    private String notifyMsgTb;
    /**
     * Batch and timing settings copied from BalConfig in initInfo; none of them is valid until run
     * has called it.
     */
    private int notifyTxBatch;
    private int notifyBillBatch;
    private int notifyDelayMs;
    private int notifyPartAsyncMin;
    private int notifyAllAsyncMin;

    /**
     * Row limits for the TOP queries and flush thresholds for deletes, moves and publish-time
     * updates.
     */
    private int notifyTopAllBatch;
    private int notifyTopMoveBatch;
    private int notifyTopPartBatch;
    private int notifyAqDelBatch;
    private int notifyAqMoveBatch;
    private int notifyPubTimeBatch;

    /**
     * useMq comes from a global setting, not the balance config, and picks between MQ publishing
     * with publish-time stamping and direct service calls with retry.
     */
    private boolean useMq;
    private boolean singleThreadMode;
    /**
     * Both are set by the publish methods: updateSql stamps FPUBLISHTIME by FID or by FTXID, and
     * serviceName names the local service; both stay null until a publish method runs.
     */
    private String updateSql;
    private String serviceName;

    BalTxNotifyTask(NotifyMsg info) {
        this.info = info;
    }

    /**
     * Must run before any other method. In part-async mode the transaction table serves as the
     * message table and tempAsyncInfoTb stays null, which turns moveAllAsyncTxMsg into a no-op;
     * otherwise the async info table is used, fed from a temporary table.
     */
    private void initInfo() {
        this.occDb = DBRoute.of(info.getDbKey());
        this.balName = info.getBal();
        BalanceTB bal = BalanceTB.getBalanceTB(this.balName);
        notifyMsgTb = info.isPartAsyncMsg() ? bal.getOrCreateTxTb(this.occDb) : bal.getOrCreateAsyncInfoTb(this.occDb);
        if (!info.isPartAsyncMsg()) {
            this.tempAsyncInfoTb = bal.getOrCreateTempAsyncInfoTb(this.occDb);
        }
        BalConfig cfg = BalConfig.loadBalConfig(this.balName);
        this.notifyTxBatch = cfg.getNotifyTxBatch();
        this.notifyDelayMs = cfg.getNotifyDelayMs();
        this.notifyPartAsyncMin = cfg.getNotifyPartAsyncMin();
        this.notifyAllAsyncMin = cfg.getNotifyAllAsyncMin();
        this.notifyBillBatch = cfg.getNotifyBillBatch();
        this.singleThreadMode = cfg.isSingleThreadMode();

        this.notifyTopAllBatch = cfg.getNotifyTopAllBatch();
        this.notifyTopMoveBatch = cfg.getNotifyTopMoveBatch();
        this.notifyTopPartBatch = cfg.getNotifyTopPartBatch();
        this.notifyAqDelBatch = cfg.getNotifyAqDelBatch();
        this.notifyAqMoveBatch = cfg.getNotifyAqMoveBatch();
        this.notifyPubTimeBatch = cfg.getNotifyPubTimeBatch();
        this.useMq = BalConfig.isServiceByMQ();
    }

    /**
     * The move runs before the publish, so rows copied from the temporary table in this run are
     * already visible to the publish query.
     */
    private void pubTxMsg() {
        if (this.info.isPartAsyncMsg()) {
            pubPartAsyncTxMsg();
        } else {
            // 先把临时表数据移动到消息表
            this.moveAllAsyncTxMsg();
            // 进行全量异步事务处理
            this.pubAllAsyncTxMsg();
        }
    }

    /**
     * Reads up to notifyTopMoveBatch temporary rows in FID order and groups them by bill and rule.
     * Each reduced row names one FID to move, with its bill and rule, plus a comma-separated
     * ids_del list of temporary rows to delete. Deletes and moves are flushed in batches, each in
     * its own transaction.
     */
    private void moveAllAsyncTxMsg() {
        if (tempAsyncInfoTb == null) {
            return;
        }

        BalLogUtil.info("BalTxNotifyTask.moveAllAsyncTxMsg started");

        // FID,FBILLID,FRULEID
        String sql = " SELECT TOP " + this.notifyTopMoveBatch + " FID,FBILLID,FRULEID FROM " + this.tempAsyncInfoTb + " ORDER BY FID ASC ";
        DataSet datas = null;
        try {
            datas = DB.queryDataSet("BalTxNotifyTask.moveAllAsyncTxMsg", this.occDb, sql);
            // Adds an empty string column so that the row meta read by buildIdxInfo and the
            // reducer already contains ids_del.
            datas = datas.addFields(new String[]{"''"}, new String[]{"ids_del"});

            RowMeta rowMeta = datas.getRowMeta();
            IdxInfo idxInfo = this.buildIdxInfo(rowMeta);

            datas = datas.groupBy(new String[]{"FBILLID", "FRULEID"}).reduceGroup(new AsyncTxMsgReduceGroup(rowMeta, idxInfo));

            List<Long> billIds = new ArrayList<>(16);
            List<String> ruleIds = new ArrayList<>(16);
            List<Long> ids = new ArrayList<>(16);
            List<Long> idsDel = new LinkedList<>();
            for (Row row : datas) {
                ids.add(row.getLong(idxInfo.idIdx));
                billIds.add(row.getLong(idxInfo.billIdIdx));
                ruleIds.add(row.getString(idxInfo.ruleIdIdx));

                this.parseLongIds(idsDel, row.getString(idxInfo.idsDelIdx));
                // The checks are strictly greater, so with notifyAqDelBatch = 200 the delete fires
                // once 201 or more ids are held; one row can add several ids at once.
                if (idsDel.size() > this.notifyAqDelBatch) {
                    delTempAsyncInfoInNewTx(idsDel);
                    idsDel.clear();
                }

                if (ids.size() > this.notifyAqMoveBatch) {
                    moveAsyncMsgs(ids, billIds, ruleIds);
                    ids.clear();
                    billIds.clear();
                    ruleIds.clear();
                }
            }

            // Flushes whatever the loop left below the thresholds; deletes go before moves here,
            // as they do inside the loop.
            if (!idsDel.isEmpty()) {
                delTempAsyncInfoInNewTx(idsDel);
            }

            if (!ids.isEmpty()) {
                moveAsyncMsgs(ids, billIds, ruleIds);
            }
        } finally {
            if (datas != null) {
                datas.close();
            }
        }
    }

    /**
     * Drops candidates whose bill and rule pair already has a row in the message table, so a move
     * never adds a second pending message for the same pair; this method leaves the skipped FIDs
     * in the temporary table.
     */
    private void moveAsyncMsgs(List<Long> ids, List<Long> billIds, List<String> ruleIds) {
        String sql = "SELECT FBILLID,FRULEID FROM " + this.notifyMsgTb
                + " WHERE FBILLID " + QFUtil.getIdsFilter(new HashSet(billIds))
                + " AND FRULEID " + QFUtil.getIdsFilter(new HashSet(ruleIds), true);
        Set<String> billRules = new HashSet<>(8);
        try (DataSet dataSet = DB.queryDataSet("BalTxNotifyTask.moveAsyncMsgs", this.occDb, sql)) {
            RowMeta rowMeta = dataSet.getRowMeta();
            int billIdIdx = rowMeta.getFieldIndex("FBILLID");
            int ruleIdx = rowMeta.getFieldIndex("FRULEID");
            for (Row row : dataSet) {
                // The key is the bill id and rule id concatenated as text, e.g. bill 12 and rule
                // "A7" give "12A7"; the candidate check below builds the same key.
                billRules.add(row.getLong(billIdIdx) + row.getString(ruleIdx));
            }
        }

        List<Long> resultIds = new ArrayList<>(ids.size());
        int len = ids.size();
        for (int i = 0; i < len; i++) {
            if (!billRules.contains(billIds.get(i) + ruleIds.get(i))) {
                resultIds.add(ids.get(i));
            }
        }

        this.moveAsyncMsgByIds(resultIds);
    }

    /**
     * Copies the chosen rows into the message table and deletes them from the temporary table
     * inside one new transaction. On error both steps are rolled back and only logged, so the rows
     * stay in the temporary table for a later run.
     */
    private void moveAsyncMsgByIds(List<Long> resultIds) {
        if (!resultIds.isEmpty()) {
            String fs = QFUtil.getIdsFilter(resultIds);

            String cols = "FID,FBILLID,FRULEID,FBAL,FBILLENTITY,FOP,FDB,FXDBFLAG,FCREATERID,FCREATETIME";
            String insertSql = "INSERT INTO " + this.notifyMsgTb + "(" + cols + ") SELECT " + cols + " FROM "
                    + this.tempAsyncInfoTb + " WHERE FID " + fs;
            String delSql = "DELETE FROM " + this.tempAsyncInfoTb + " WHERE FID " + fs;
            try (TXHandle tx = TX.requiresNew("moveAsyncMsgs")) {
                try {
                    // 复制到目标表
                    DB.execute(this.occDb, insertSql);

                    // 删除移动的数据
                    DB.execute(this.occDb, delSql);
                } catch (Exception ex) {
                    tx.markRollback();
                    BalLogUtil.error("moveAsyncMsgs error : resultIds.size = " + resultIds.size(), ex);
                }
            }
        }
    }

    /**
     * Deletes one FID per batch entry in a new transaction. Unlike the move, a failure is rethrown
     * after rollback, which ends moveAllAsyncTxMsg and reaches the catch in run.
     */
    private void delTempAsyncInfoInNewTx(List<Long> idsDel) {
        if (!idsDel.isEmpty()) {
            String sql = "DELETE FROM " + this.tempAsyncInfoTb + " WHERE FID = ?";
            List<Object[]> params = new ArrayList<>(idsDel.size());
            for (Long id : idsDel) {
                params.add(new Object[]{id});
            }
            try (TXHandle tx = TX.requiresNew("delTempAsyncInfoInNewTx")) {
                try {
                    DB.executeBatch(this.occDb, sql, params);
                } catch (Exception ex) {
                    tx.markRollback();
                    throw ex;
                }
            }
        }
    }

    /**
     * Blank input adds nothing and a non-numeric piece throws NumberFormatException; for example
     * "4,9" appends 4 and 9.
     */
    private void parseLongIds(List<Long> ids, String idsStr) {
        if (StringUtils.isNotBlank(idsStr)) {
            String[] idStrs = idsStr.split(",");
            for (String idStr : idStrs) {
                ids.add(Long.valueOf(idStr));
            }
        }
    }

    /**
     * Field positions are looked up by name once, so the row loops can read by index.
     */
    private IdxInfo buildIdxInfo(RowMeta rowMeta) {
        IdxInfo idxInfo = new IdxInfo();
        idxInfo.idIdx = rowMeta.getFieldIndex("FID");
        idxInfo.billIdIdx = rowMeta.getFieldIndex("FBILLID");
        idxInfo.ruleIdIdx = rowMeta.getFieldIndex("FRULEID");
        idxInfo.idsDelIdx = rowMeta.getFieldIndex("ids_del");
        return idxInfo;
    }

    /**
     * A row counts as pending when FPUBLISHTIME is null or older than notifyAllAsyncMin minutes,
     * so a row published earlier but never removed is published again after that wait. The loop
     * pages by FID and stops at a returned 0, capping a run at 100 pages.
     */
    private void pubAllAsyncTxMsg() {
        BalLogUtil.info("BalTxNotifyTask.pubAllAsyncTxMsg started: useMq = " + this.useMq);
        Date now = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        calendar.add(Calendar.MINUTE, -this.notifyAllAsyncMin);
        Date limitTime = calendar.getTime();

        long lastId = 0;
        for (int i = 0; i < 100; i++) {
            // Example: with notifyTopAllBatch 500, a full first page whose largest FID is 9040
            // makes the next query add FID > 9040.
            lastId = pubAllAsyncTxMsg(lastId, limitTime);
            if (lastId == 0) {
                break;
            }
        }
    }

    /**
     * Queries one page and returns its largest FID when the page was full, or 0 when fewer than
     * topSelect rows came back, which ends the paging.
     */
    private long pubAllAsyncTxMsg(long lastId, Date limitTime) {
        BalLogUtil.info("BalTxNotifyTask.pubAllAsyncTxMsg started: lastId = " + lastId);

        MessagePublisher pub = null;
        int count = 0;
        int topSelect = this.notifyTopAllBatch;
        DataSet datas = null;
        try {
            String lastIdStr = lastId > 0 ? " AND FID >" + lastId : "";
            String sql = " SELECT TOP " + topSelect + " FID,FRULEID,FXDBFLAG,FOP FROM " + this.notifyMsgTb
                    + " WHERE (FPUBLISHTIME < ? OR FPUBLISHTIME IS NULL) " + lastIdStr + "  ORDER BY FID ASC ";
            datas = DB.queryDataSet("BalTxNotifyTask.pubAllAsyncTxMsg", this.occDb, sql, limitTime);

            // Re-sorting by rule, op and cross-db flag makes the rows of one group adjacent, so
            // each publish carries ids with a single rule and op. lastId is taken with max because
            // this order is no longer by FID.
            datas = datas.orderBy(new String[]{"FRULEID ASC", "FOP ASC", "FXDBFLAG ASC"});
            if (this.useMq) {
                // The publisher and the update statement are created per page. pub stays null in
                // the non-MQ branch, and the publish overload uses that null to choose a service
                // call.
                pub = MQFactory.get().createPartitionPublisher("bal_queue", "bal.recal", PartitionStrategy.APP_ID);
                updateSql = "UPDATE " + this.notifyMsgTb + " SET FPUBLISHTIME = ? WHERE FID = ?";
            } else {
                serviceName = BalServiceHelper.MOCK_RE_UPDATE_MSG;
            }
            TreeSet<Long> ids = new TreeSet<>();
            String preRuleId = null, ruleId;
            String preOp = null, op;
            int preXdbFlag = -1, xdbFlag;
            Long id;
            RowMeta rowMeta = datas.getRowMeta();
            int idxRuleId = rowMeta.getFieldIndex("FRULEID");
            int idxXdbFlag = rowMeta.getFieldIndex("FXDBFLAG");
            int idxId = rowMeta.getFieldIndex("FID");
            int idxOp = rowMeta.getFieldIndex("FOP");
            for (Row row : datas) {
                ruleId = row.getString(idxRuleId);
                xdbFlag = row.getInteger(idxXdbFlag);
                id = row.getLong(idxId);

                lastId = Math.max(lastId, id);
                count++;
                op = row.getString(idxOp);

                // The first row opens a group. A matching row joins it, and a group that reaches
                // notifyBillBatch ids is sent early. A differing row sends the open group and
                // starts a new one.
                if (preRuleId == null) {
                    ids.add(id);
                    preRuleId = ruleId;
                    preXdbFlag = xdbFlag;
                    preOp = op;
                } else if (this.isSameGroup(preRuleId, preXdbFlag, preOp, ruleId, xdbFlag, op)) {
                    ids.add(id);
                    if (ids.size() >= this.notifyBillBatch) {
                        pubAllAsyncTxMsg(this.info.getAppId(), pub, ids, ruleId, op);
                        ids.clear();
                    }
                } else {
                    pubAllAsyncTxMsg(this.info.getAppId(), pub, ids, preRuleId, preOp);
                    ids.clear();
                    ids.add(id);
                    preRuleId = ruleId;
                    preXdbFlag = xdbFlag;
                    preOp = op;
                }
            }

            // Sends the last open group, which the loop never sends on its own.
            if (!ids.isEmpty()) {
                pubAllAsyncTxMsg(this.info.getAppId(), pub, ids, preRuleId, preOp);
            }
        } finally {
            if (datas != null) {
                datas.close();
            }

            if (pub != null) {
                pub.close();
            }
        }
        return count >= topSelect ? lastId : 0L;
    }

    /**
     * Builds the payload from the route key, app id, op, rule id and id set. It then either
     * publishes it with the app id as partition key and queues each id for a publish-time stamp,
     * or calls the service and queues the payload for one retry when the result is not "1". Any
     * throwable is saved to the error log and not rethrown, so later groups still go out.
     */
    private void pubAllAsyncTxMsg(String appId, MessagePublisher pub, TreeSet<Long> ids, String ruleId, String op) {
        if (ids.isEmpty()) {
            return;
        }

        BalLogUtil.info("BalTxNotifyTask.pubAllAsyncTxMsg started: ids.size={},ruleId={},op={}", ids.size(), ruleId, op);
        JSONObject param = new JSONObject();
        param.put("db", this.occDb.getRouteKey());
        param.put("appid", appId);
        param.put("op", op);
        param.put("ids", ids);
        param.put("ruleId", ruleId);
        try {
            if (pub != null) {
                pub.publish(param.toJSONString(), appId);
                for (Long id : ids) {
                    this.addPublished(id);
                }
            } else {
                if (!this.invokeBalService(appId, param)) {
                    this.addReTryMsgs(new ReTryMsg(appId, param));
                }
            }
        } catch (Throwable e) {
            BalLogUtil.saveError("BalTxNotifyTask", String.valueOf(param), "pubAllAsyncTxMsg", e);
        }
        BalLogUtil.info("NotifyAllAsyncTask.pubAllAsyncTxMsg end");
    }

    /**
     * Payloads whose service call failed; they are flushed once more than reTryBatch are held (101
     * or more) and again at the end of run.
     */
    private final List<ReTryMsg> reTryMsgs = new ArrayList<>(8);
    private int reTryBatch = 100;

    private void addReTryMsgs(ReTryMsg msg) {
        this.reTryMsgs.add(msg);
        if (this.reTryMsgs.size() > reTryBatch) {
            this.tryFlushMsgs();
        }
    }

    /**
     * Two rows share a group only when cross-db flag, rule id and op are all equal.
     */
    private boolean isSameGroup(String preRuleId, int preXdbFlag, String preOp, String ruleId, int xdbFlag, String op) {
        return preXdbFlag == xdbFlag && preRuleId.equals(ruleId) && preOp.equals(op);
    }

    /**
     * Single page only: selects at most notifyTopPartBatch stale or unpublished transaction rows
     * of this balance. It re-sorts them by cross-db flag and transaction id, then sends runs of
     * equal flag in batches of notifyTxBatch.
     */
    private void pubPartAsyncTxMsg() {
        BalLogUtil.info("BalTxNotifyTask.pubPartAsyncTxMsg started: useMq ={}, singleThreadMode={} ", useMq, singleThreadMode);
        MessagePublisher pub = null;
        Date now = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        calendar.add(Calendar.MINUTE, -this.notifyPartAsyncMin);

        Date limitTime = calendar.getTime();

        DataSet txData = null;
        try {
            String sql = " SELECT TOP " + this.notifyTopPartBatch + " FTXID,FXDBFLAG FROM " + this.notifyMsgTb
                    + " WHERE (FPUBLISHTIME < ? OR FPUBLISHTIME IS NULL) AND FBAL = ? ORDER BY FTXID ASC ";
            txData = DB.queryDataSet("BalTxNotifyTask.pubPartAsyncTxMsg", this.occDb, sql, new Object[]{limitTime, this.balName});
            txData = txData.orderBy(new String[]{"FXDBFLAG ASC", "FTXID ASC"});

            if (this.useMq) {
                pub = MQFactory.get().createPartitionPublisher("bal_queue", "bal.tx_update", PartitionStrategy.APP_ID);
                updateSql = "UPDATE " + this.notifyMsgTb + " SET FPUBLISHTIME = ? WHERE FTXID = ? ";
            } else {
                serviceName = BalServiceHelper.MOCK_TX_MSG;
            }
            // The TreeSet drops repeated FTXID values, so a transaction listed on several rows
            // counts once toward notifyTxBatch.
            TreeSet<Long> txs = new TreeSet<>();
            int preXdbFlag = -1, xdbFlag;
            Long tx;

            RowMeta rowMeta = txData.getRowMeta();
            int idxXdbFlag = rowMeta.getFieldIndex("FXDBFLAG");
            int idxTx = rowMeta.getFieldIndex("FTXID");
            for (Row row : txData) {
                xdbFlag = row.getInteger(idxXdbFlag);
                tx = row.getLong(idxTx);

                // -1 means no row has been seen yet; after that the branches mirror the all-async
                // grouping, keyed only by the cross-db flag.
                if (preXdbFlag == -1) {
                    txs.add(tx);
                    preXdbFlag = xdbFlag;
                } else if (preXdbFlag == xdbFlag) {
                    txs.add(tx);
                    if (txs.size() >= this.notifyTxBatch) {
                        pubPartAsyncTxMsg(this.info.getAppId(), pub, txs);
                        txs.clear();
                    }
                } else {
                    pubPartAsyncTxMsg(this.info.getAppId(), pub, txs);
                    txs.clear();
                    txs.add(tx);
                    preXdbFlag = xdbFlag;
                }
            }

            if (!txs.isEmpty()) {
                pubPartAsyncTxMsg(this.info.getAppId(), pub, txs);
            }
        } finally {
            if (txData != null) {
                txData.close();
            }

            if (pub != null) {
                pub.close();
            }
        }
    }

    /**
     * FIDs or FTXIDs already published to MQ and waiting for their FPUBLISHTIME update; the set
     * drops duplicates.
     */
    private final Set<Long> publishedCacheIds = new TreeSet<>();

    private void addPublished(Long recordId) {
        this.publishedCacheIds.add(recordId);
        // Uses greater-or-equal, so with notifyPubTimeBatch 300 the flush happens on the 300th
        // distinct id.
        if (this.publishedCacheIds.size() >= this.notifyPubTimeBatch) {
            this.tryFlushPublished2DB();
        }
    }

    /**
     * Stamps every buffered id with one shared time in a new transaction, using updateSql. The
     * buffer is cleared even when the update fails and is rolled back, so those ids keep their old
     * publish time and become eligible again once the wait has passed.
     */
    private void tryFlushPublished2DB() {
        if (this.publishedCacheIds.isEmpty()) {
            return;
        }

        List<Object[]> sqlParams = new ArrayList<>(this.publishedCacheIds.size());
        try (TXHandle tx = TX.requiresNew("tryFlushPublished2DB")) {
            try {
                Date now = new Date();
                for (Long publishedCacheId : this.publishedCacheIds) {
                    sqlParams.add(new Object[]{now, publishedCacheId});
                }
                DB.executeBatch(this.occDb, this.updateSql, sqlParams);
            } catch (Throwable e1) {
                tx.markRollback();
                BalLogUtil.saveError("BalTxNotifyTask", String.valueOf(this.publishedCacheIds), "tryFlushPublished2DB", e1);
            } finally {
                this.publishedCacheIds.clear();
            }
        }
    }

    /**
     * In single-thread mode the batch is handled in-process through BalInnerUtil with a copy of
     * the ids, and no publish time is recorded. Otherwise the ids are joined, e.g. {3,7,12}
     * becomes "3,7,12", and sent the same way as the all-async payload.
     */
    private void pubPartAsyncTxMsg(String appId, MessagePublisher pub, TreeSet<Long> txs) {
        if (txs.isEmpty()) {
            return;
        }

        BalLogUtil.info("BalTxNotifyTask.pubPartAsyncTxMsg started: txs.size={}", txs.size());
        if (this.singleThreadMode) {
            BalInnerUtil.handleTxMsg(new TxMsg(BalanceTB.getBalanceTB(this.balName), this.occDb, new HashSet<>(txs)));
        } else {
            String txFs = StringUtils.join(txs, ",");
            JSONObject param = new JSONObject();
            param.put("db", this.occDb.getRouteKey());
            param.put("txs", txFs);
            param.put("bal", this.balName);
            param.put("appid", appId);
            try {
                if (pub != null) {
                    pub.publish(param.toJSONString(), appId);
                    for (Long tx : txs) {
                        this.addPublished(tx);
                    }
                } else {
                    if (!this.invokeBalService(appId, param)) {
                        this.addReTryMsgs(new ReTryMsg(appId, param));
                    }
                }
            } catch (Throwable e) {
                BalLogUtil.saveError("BalTxNotifyTask", String.valueOf(param), "pubPartAsyncTxMsg", e);
            }
        }
        BalLogUtil.info("BalTxNotifyTask.pubPartAsyncTxMsg end");
    }

    /**
     * Calls the service named by serviceName. Only the string "1" counts as success, so null or
     * any other result is logged as a warning and reported as false.
     */
    private boolean invokeBalService(String appId, JSONObject param) {
        Object result = BalServiceHelper.invokeBalService(appId, this.serviceName, this.balName, param.toJSONString());
        boolean success = "1".equals(result);
        if (!success) {
            BalLogUtil.warn("invokeBalService faild, result = {}, param = {}", result, param);
        }

        return success;
    }

    /**
     * A task that finds the lock held leaves a "1" flag under the lock key and returns. The holder
     * clears that flag when it takes the lock. After releasing the lock, it republishes the
     * NotifyMsg if the flag reappeared meanwhile or needRepublish finds rows left, so overlapping
     * triggers collapse into one run plus one follow-up.
     */
    private void doNotify() throws InterruptedException {
        BalLogUtil.info("BalTxNotifyTask.doNotify started: notifyDelayMs={0}", this.notifyDelayMs);
        String lockKey = this.info.getDLockKey();
        boolean locked = false;
        try (DLock lock = DLock.create(lockKey)) {
            if (lock.tryLock()) {
                cache.remove(lockKey);
                locked = true;
                // The delay comes after the lock is taken, so triggers arriving during it set the
                // flag instead of starting their own run.
                if (this.notifyDelayMs > 0) {
                    Thread.sleep(this.notifyDelayMs);
                }
                this.pubTxMsg();
            } else {
                cache.put(lockKey, "1");
            }
        }

        // Evaluated after the try block has closed the lock, so the follow-up notification can
        // take it.
        if (locked && (cache.get(lockKey, String.class) != null || needRepublish())) {
            BalLogUtil.info("BalTxNotifyTask.doNotify republish");
            BalManager.notifyMQConsumer(this.info);
        }
        BalLogUtil.info("BalTxNotifyTask.doNotify end");
    }

    /**
     * Row bound placed in the needRepublish queries.
     */
    private int topSize = 100000;
    private String tempAsyncInfoTb;

    /**
     * 判断是否需要在推送一次数据，数据标准：
     * 1、如果为异步事务类型
     * 2、消息表 或者 临时表中有未处理的数据
     *
     * @return true 需要重新推送消息，否则不需要。
     */
    private boolean needRepublish() {
        // Only all-async mode checks the tables; part-async always answers false. The message
        // table is checked first, and the temporary table only when the first query returns no
        // row.
        if (!this.info.isPartAsyncMsg()) {
            String msgTbSql = " SELECT TOP 1," + topSize + " FID FROM " + this.notifyMsgTb;
            try (DataSet data = DB.queryDataSet("needRepublish01", this.occDb, msgTbSql)) {
                if (data.hasNext()) {
                    return true;
                }
            }

            String tempTbSql = " SELECT TOP 1," + topSize + " FID FROM " + this.tempAsyncInfoTb;
            try (DataSet data = DB.queryDataSet("needRepublish02", this.occDb, tempTbSql)) {
                return data.hasNext();
            }
        }
        return false;
    }

    @Override
    public void run() {
        // If initInfo fails, useMq stays false, so the finally block takes the retry branch, which
        // returns at once because its list is empty.
        try {
            this.initInfo();
            this.doNotify();
        } catch (Throwable e) {
            BalLogUtil.saveError("BalTxNotifyTask", String.valueOf(this.info), "run", e);
        } finally {
            // Flushes what the batch thresholds left behind: publish-time stamps in MQ mode,
            // pending retries otherwise.
            if (this.useMq) {
                this.tryFlushPublished2DB();
            } else {
                this.tryFlushMsgs();
            }
        }
    }

    /**
     * Each held payload is retried once and its result is ignored; the list is cleared afterwards
     * in every case.
     */
    private void tryFlushMsgs() {
        if (reTryMsgs.isEmpty()) {
            return;
        }

        try {
            for (ReTryMsg reTryMsg : this.reTryMsgs) {
                this.tryPublishMsg(reTryMsg);
            }
        } finally {
            this.reTryMsgs.clear();
        }
    }

    private void tryPublishMsg(ReTryMsg reTryMsg) {
        try {
            this.invokeBalService(reTryMsg.app, reTryMsg.param);
        } catch (Throwable e) {
            // 如果再报错，暂时无法挽救，只有忽略这种错误，因为数据已经在库中。
            BalLogUtil.error("BalTxNotifyTask", reTryMsg.param.toString(), "tryPublishMsg", e);
        }
    }

    /**
     * Holds one failed service call: the app id and the payload to resend.
     */
    static class ReTryMsg {
        final String app;
        final JSONObject param;

        ReTryMsg(String app, JSONObject param) {
            this.app = app;
            this.param = param;
        }
    }
}
