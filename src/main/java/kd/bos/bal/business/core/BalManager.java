/*
 * Runs balance updates for bills and undoes them on failure. doUpdate builds an UpdateCtx, loads
 * the enabled rules that match the operation, sorts them, optionally waits for other in-progress
 * updates on the same bills, then calls updateRules. updateRules sends rules on async balance
 * tables to async-info rows and runs every other rule through a BalEngine, writing transaction
 * rows before any engine runs. On failure, doRollBackData uses the ctx's transaction map to roll
 * back synchronous balances and clear updating and snapshot rows. publishTx turns the ctx's
 * recorded table names into NotifyMsg items, sent through MQ or a direct service call; further
 * helpers serve async consumers and locked polling.
 */
package kd.bos.bal.business.core;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bal.business.consumer.NotifyMsg;
import kd.bos.bal.business.consumer.ReUpdateMsg;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.bal.common.QFUtil;
import kd.bos.bal.common.TxInfo;
import kd.bos.bal.servicehelper.BalServiceHelper;
import kd.bos.biz.balance.engine.UpdateRuleCache;
import kd.bos.biz.balance.model.BalReUpdateParam;
import kd.bos.biz.balance.model.BalUpdateParam;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.IBalance;
import kd.bos.biz.balance.model.IRuleFilter;
import kd.bos.biz.balance.model.UpdateCtx;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.support.partition.PartitionStrategy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 余额更新（执行命令入口）
 *
 */
public class BalManager {
  // region DoUpdate
  /**
   * 余额更新。
   *
   * @param param 余额更新的参数。
   * @see BalUpdateParam
   */
  public static void doUpdate(BalUpdateParam param) {
    BalLogUtil.info("BalManager.doUpdate start: BalUpdateParam");

    // The same ctx instance goes to the commit listener below, so whatever the update records on
    // it (transaction info, async table names) is available to that listener.
    UpdateCtx ctx = new UpdateCtx(param.getOp(), param.getEntityNumber(), param.getBillIds());
    ctx.setOpAlias(param.getOpAlias());
    ctx.setEntryIds(param.getEntryIds());
    ctx.setWaitType(param.getWaitType());
    ctx.setXdbFlag(param.getOpFlag());

    // Registered before any update work, so the listener is attached to the current transaction
    // even when updateRules throws partway through.
    TX.addCommitListener(new BalTxListener(ctx));

    doUpdate(ctx);
  }

  /**
   * 余额更新。
   *
   * @param ctx 余额更新的上下文。
   */
  public static void doUpdate(UpdateCtx ctx) {
    BalLogUtil.info("BalManager.doUpdate start ");

    // One log per call; the finally block saves it whether the update succeeds or fails.
    BalanceLog balanceLog = new BalanceLog();

    try {
      checkBillIsArchived(ctx);
      // Normal mode: in updateRules this sends rules whose balance table is async to the
      // async-info path instead of to an engine.
      ctx.setReCalMode(false);
      List<UpdateRule> rules = loadUpdateRule(ctx.getEntityNumber(), ctx.getOp());

      // 按余额表、增减方向排序
      sortRules(rules, ctx.getOp());

      // 等待相同单据和规则的更新完成，再继续执行
      tryWaitUpdate(ctx, rules);

      updateRules(balanceLog, ctx, rules);

      ctx.setOverAndSuccess(true);
    } catch (Throwable ex) {
      // The failure is logged, the synchronous changes already recorded in ctx are reversed (with
      // a rollback log of their own), and the original throwable is rethrown unchanged.
      balanceLog.setFail(ctx, ex);
      doRollBackData(ctx);
      throw ex;
    } finally {
      balanceLog.save();
    }
  }

  private static void checkBillIsArchived(UpdateCtx ctx) {}

  private static void sortRules(List<UpdateRule> rules, String op) {
    rules.sort(
        (r1, r2) -> {
          // Orders by balance-table hash, so all rules of one balance table end up next to each
          // other. Within one table, rules with the higher signed increase type come first.
          int hashCode = Integer.compare(r1.getBalanceNo().hashCode(), r2.getBalanceNo().hashCode());
          // Example: in one table, a forward rule of update type 1 scores 1 and a non-forward one
          // scores -1; r2 - r1 gives a negative result for the forward rule, so it sorts first.
          return hashCode == 0 ?
              getIncreaseType(r2, op) - getIncreaseType(r1, op) : hashCode;
        });
  }

  private static int getIncreaseType(UpdateRule rule, String op) {
    // The update type keeps its sign for forward operations and is negated otherwise, so the same
    // rule can sort differently for different ops.
    return rule.getUpdateType() * (rule.isForwardOp(op) ? 1 : -1);
  }

  private static void tryWaitUpdate(UpdateCtx ctx, List<UpdateRule> rules) {
    WaitType type = ctx.getWaitType();
    // A null wait type or a non-positive timeout skips waiting entirely.
    if (type == null || type.timeOut <= 0) {
      return;
    }

    BalLogUtil.info("BalManager.tryWaitUpdate start: " + type);

    // Absolute deadline; the loop stops when no updating row is found, when this passes, or when a
    // sleep is interrupted.
    long limitTime = System.currentTimeMillis() + type.timeOut;
    int sleepCount = 0;

    try {
      String sql = buildSql4NeedWait(ctx, rules);

      // 轮询直到没有更新中的记录或超时
      while (limitTime > System.currentTimeMillis()) {
        if (!needWait(sql)) {
          break;
        }

        // The check only happens between sleeps, so the total wait can exceed the timeout by up to
        // one interval.
        Thread.sleep(type.interval);
        sleepCount++;
      }
    } catch (InterruptedException e) {
      BalLogUtil.error("wait error:", e);
    } finally {
      // now - (start + timeOut) + timeOut equals now - start; for a 5000 ms timeout left after
      // 1200 ms this logs 1200.
      long waitTime = (System.currentTimeMillis() - limitTime + type.timeOut);
      BalLogUtil.info("TotalWaitTime={}ms,SleepCount={}", waitTime, sleepCount);
    }
  }

  private static String buildSql4NeedWait(UpdateCtx ctx, List<UpdateRule> rules) {
    // TOP 1 because only existence matters: any updating row for one of these bills, one of these
    // rules and this entity means another update is still running.
    String sql = "SELECT TOP 1 FID FROM T_BAL_UPDATING WHERE ";
    sql += " FBILLID " + QFUtil.getIdsFilter(ctx.getBillIds());
    sql += " AND ";
    sql += " FRULEID " + QFUtil.getIdsFilter(rules.stream().map(UpdateRule::getId).collect(Collectors.toList()), true);
    sql += " AND FBILLENTITY = '" + ctx.getEntityNumber() + "'";
    return sql;
  }

  private static boolean needWait(String sql) {
    // A non-empty result means wait again; the DataSet is closed by try-with-resources on every
    // path.
    try (DataSet data = DB.queryDataSet("look_bal_updating", IBalance.BAL_DB, sql)) {
      return !data.isEmpty();
    }
  }
  // endregion DoUpdate

  // region RollBack
  private static void doRollBackData(UpdateCtx ctx, boolean saveLog) {
    BalLogUtil.info("BalManager.doRollBackData start : saveLog = {}", saveLog);
    // A null ctx or a ctx already rolled back makes this a no-op, so repeated calls after a
    // finished rollback do nothing.
    if (ctx == null || ctx.isRollBackOver()) {
      return;
    }

    BalanceLog balanceLog = saveLog ? new BalanceLog() : null;

    ctx.setBizRollback(true);
    try {
      // Keyed by transaction id; the logged rules come from these entries, so only rules that
      // produced a transaction appear in the rollback log.
      Map<Long, TxInfo> txInfo = ctx.getTxInfo();
      List<UpdateRule> rules = txInfo.values().stream()
          .map(TxInfo::getRule).collect(Collectors.toList());

      if (balanceLog != null) {
        balanceLog.startLog(rules, ctx);
        logStart(balanceLog, rules);
      }

      if (!txInfo.isEmpty()) {
        // Steps per balance table run in a fixed order: balances are reversed first, then updating
        // records are cleared, then snapshot rows; an exception in any step skips the rest.
        Map<BalanceTB, List<TxInfo>> balTxs = groupTxByBal(txInfo);
        // 回滚所有已更新规则
        rollBackSyncRules(ctx, balTxs);
        // 清 updating 消息
        BalEngineUtil.clearUpdating(txInfo.keySet());
        // 清快照表
        clearSpData(balTxs);
      }

      // Set only after every step succeeds, so a rollback that threw can be attempted again on the
      // same ctx.
      ctx.setRollBackOver(true);

      // 日志更新
      if (balanceLog != null) {
        // Rollback has no plugin timing or snapshot counts, so logSuccess records zeros.
        logSuccess(balanceLog, rules);
      }
    } catch (Throwable ex) {
      if (balanceLog != null) {
        balanceLog.setFail(ctx, ex);
      }
      throw ex;
    } finally {
      if (balanceLog != null) {
        balanceLog.save();
      }
    }
  }

  /**
   * 回滚所有规则方案。
   *
   * @param ctx 更新时的上下文。
   */
  public static void doRollBackData(UpdateCtx ctx) {
    doRollBackData(ctx, true);
  }

  static void tryMarkSpDataReadable(BalanceTB bal, List<Long> txs) {
    StringBuilder sql = new StringBuilder();
    try {
      // Flips freadtype from '0' to '1' on the temporary snapshot rows whose fupdatetime matches
      // one of the given transaction ids; rows already at '1' are left alone.
      sql.append(" UPDATE ").append(bal.getTmpSnapshotTb());
      sql.append(" SET ").append("freadtype").append("='").append("1").append("' WHERE ");
      sql.append("fupdatetime").append(QFUtil.getIdsFilter(txs));
      sql.append(" AND ").append("freadtype").append("='").append("0").append("' ");
      // A new transaction commits independently of the caller; on error it is marked for rollback
      // and the rethrown exception is caught below, logged, and not passed on.
      try (TXHandle tx = TX.requiresNew("markSpDataReadable")) {
        try {
          // 数据状态为可读
          DB.update(bal.getDbRoute(), sql.toString());
        } catch (Exception e) {
          tx.markRollback();
          throw e;
        }
      }
    } catch (Throwable t) {
      BalLogUtil.saveError("BalManager", sql.toString(), "markSpDataReadable", t);
    }
  }
  // endregion RollBack

  // region DoReUpdate
  /**
   * 余额重算或回滚。
   *
   * @param param 重算/回滚的参数。
   */
  public static void doReUpdate(BalReUpdateParam param) {
    BalLogUtil.info("BalManager.doReUpdate(BalReUpdateParam) start");

    // Joins the caller's transaction or starts one; the commit listener registered below attaches
    // to it.
    try (TXHandle tx = TX.required()) {
      Set<UpdateRule> rules = param.getReUpdateRules();
      Set<Object> billIds = param.getBillIds();

      // Nothing runs for no rules or no bill ids, and no log is written.
      if (rules.isEmpty() || billIds == null || billIds.isEmpty()) {
        return;
      }
      String billEntity = getAndCheckEntity(rules);

      // A blank op becomes "#re_rollback#" or "#re_cal#" depending on the rollback flag, and rules
      // that do not match it are then dropped.
      String op = StringUtils.isBlank(param.getOp()) ?
          (param.isRollBack() ? "#re_rollback#" : "#re_cal#")
          : param.getOp();

      // 指定 op 不匹配的 rule 不能执行
      rules = rules.stream().filter(rule -> rule.isMatchUpdate(op))
          .collect(Collectors.toSet());

      UpdateCtx ctx = new UpdateCtx(op, billEntity, billIds);
      ctx.setForceType(2);
      // Recalculation mode makes updateRules run every rule through an engine with doReCal,
      // including rules on async tables.
      ctx.setReCalMode(true);
      ctx.setEnableUpdatedFs(param.isEnableUpdatedFs());

      TX.addCommitListener(new BalTxListener(ctx));

      BalanceLog balanceLog = param.isSaveLog() ? new BalanceLog() : null;

      try {
        updateRules(balanceLog, ctx, rules);
        ctx.setOverAndSuccess(true);
      } catch (Throwable ex) {
        // Here the rollback runs before the failure is logged, and its own log is saved only when
        // the param asks for logs.
        doRollBackData(ctx, param.isSaveLog());
        if (balanceLog != null) {
          balanceLog.setFail(ctx, ex);
        }
        throw ex;
      } finally {
        if (balanceLog != null) {
          // The log is marked as an async task before saving, on both success and failure.
          balanceLog.setTypeAsyncTask();
          balanceLog.save();
        }
      }
    }
  }

  /**
   * 余额重算。
   *
   * @param billIds 单据 ID。
   * @param rule    规则。
   */
  public static void doReUpdate(Set<Object> billIds, UpdateRule rule) {
    // Wraps a single rule into a BalReUpdateParam and runs the same filtering, recalculation and
    // rollback path as doReUpdate(param).
    BalReUpdateParam updateParam = new BalReUpdateParam(billIds, null, false);
    updateParam.addReUpdateRules(rule);
    doReUpdate(updateParam);
  }
  // endregion DoReUpdate

  // region Internal
  private static void logSuccess(BalanceLog balanceLog, List<UpdateRule> rules) {
    for (UpdateRule rule : rules) {
      balanceLog.setSuccess(rule, 0, 0);
    }
  }

  private static void logStart(BalanceLog balanceLog, List<UpdateRule> rules) {
    for (UpdateRule rule : rules) {
      balanceLog.startRule(rule);
    }
  }

  private static Map<BalanceTB, List<TxInfo>> groupTxByBal(Map<Long, TxInfo> txInfo) {
    // 交易按余额表分组
    Map<BalanceTB, List<TxInfo>> balTxs = new HashMap<>(8);
    int size = txInfo.size();

    for (TxInfo info : txInfo.values()) {
      BalanceTB bal = info.getRule().getBalanceTB();
      balTxs.computeIfAbsent(bal, k -> new ArrayList<>(size)).add(info);
    }
    return balTxs;
  }

  private static void rollBackSyncRules(UpdateCtx ctx, Map<BalanceTB, List<TxInfo>> balTxs) {
    BalLogUtil.info("BalManager.rollBackSyncRules start");

    for (Map.Entry<BalanceTB, List<TxInfo>> entry : balTxs.entrySet()) {
      BalanceTB bal = entry.getKey();
      // 同步更新且状态为 2 的交易
      List<Long> txIds = entry.getValue().stream()
          .filter(info -> info.isSync() && info.getStatus() == 2)
          .map(TxInfo::getTxid)
          .collect(Collectors.toList());

      if (!txIds.isEmpty()) {
        // The TreeSet sorts the ids ascending and drops duplicates before they reach the engine
        // rollback.
        syncRollbackBal(ctx, bal, new TreeSet<>(txIds));
      }
    }
  }

  private static void syncRollbackBal(UpdateCtx ctx, BalanceTB bal, TreeSet<Long> txIds) {
    BalLogUtil.info("BalManager.syncRollbackBal start");
    // Each table is reversed in its own new transaction; a failure marks it for rollback and
    // propagates, so tables later in the map are not reversed.
    try (TXHandle tx = TX.requiresNew("syncRollbackBal")) {
      try {
        BalEngineUtil.syncRollbackBal(bal, txIds);
      } catch (Throwable e) {
        tx.markRollback();
        throw e;
      }
    }
  }

  private static void createAsyncInfo(UpdateCtx ctx, List<UpdateRule> asyncRules) {
    BalLogUtil.info("BalManager.createAsyncInfo start");

    Set<Object> billIds = ctx.getBillIds();
    // One async row per (rule, bill) pair: 2 rules and 3 bills give 6 rows, and all 6 ids are
    // generated in one call. Zero pairs return before any database access.
    int size = asyncRules.size() * billIds.size();
    if (size == 0) {
      return;
    }

    String billEntity = ctx.getEntityNumber();
    String op = ctx.getOp();

    Date now = new Date();
    int xdbFlag = ctx.getXdbFlag();
    String db = ctx.getBillType().getDBRouteKey();
    int i = 0;
    long[] ids = DB.genGlobalLongIds(size);
    long userId = RequestContext.getOrCreate().getCurrUserId();

    // 按额度表分组
    Map<BalanceTB, List<Object[]>> asyncInfoParams = new HashMap<>(4);

    for (UpdateRule rule : asyncRules) {
      BalanceTB bal = rule.getBalanceTB();
      List<Object[]> params = asyncInfoParams.computeIfAbsent(bal, k -> new ArrayList<>(size));

      String ruleId = rule.getId();
      for (Object billId : billIds) {
        // The index i walks the generated ids in rule-then-bill order, so each row gets a distinct
        // id.
        params.add(new Object[]{
            ids[i++],
            billId, ruleId, rule.getBalanceNo(),
            billEntity, op, db, xdbFlag,
            userId, now
        });
      }
    }

    String appId = ctx.getBillType().getAppId();
    DBRoute billDb = DBRoute.of(db);

    for (Map.Entry<BalanceTB, List<Object[]>> asyncInfoParam : asyncInfoParams.entrySet()) {
      BalanceTB bal = asyncInfoParam.getKey();
      // Per table, the bal_occurred_dbs record with type "1" is ensured before the async rows are
      // inserted into the bill database.
      tryAddBizDBRecord(bal, appId, db, "1");
      addAsyncInfo2BizDB(bal, asyncInfoParam.getValue(), billDb);
    }
  }

  private static void createTxInfo(UpdateCtx ctx, List<BalEngine> engines) {
    BalLogUtil.info("BalManager.createTxInfo start");

    Date now = new Date();
    long userId = RequestContext.getOrCreate().getCurrUserId();
    int xdbFlag = ctx.getXdbFlag();
    String db = ctx.getBillType().getDBRouteKey();

    // 按额度表分组
    Map<BalanceTB, List<Object[]>> txParams = new HashMap<>(4);

    for (BalEngine engine : engines) {
      BalanceTB bal = engine.getRule().getBalanceTB();
      List<Object[]> params = txParams.computeIfAbsent(bal, k -> new ArrayList<>(2));

      // Seven values in the column order used by addTx2BizDB; the last one, the publish time,
      // starts as null.
      params.add(new Object[] {
          engine.getTxId(), bal.getName(),
          db, xdbFlag,
          userId, now, null
      });
    }

    DBRoute billDb = DBRoute.of(db);
    String appId = ctx.getBillType().getAppId();

    for (Map.Entry<BalanceTB, List<Object[]>> txParam : txParams.entrySet()) {
      BalanceTB bal = txParam.getKey();
      // Type "2" marks that transaction rows for this table exist in this database; an empty
      // engine list writes nothing.
      tryAddBizDBRecord(bal, appId, db, "2");
      addTx2BizDB(bal, txParam.getValue(), billDb);
    }
  }

  // 更新额度方案。
  private static void updateRules(BalanceLog balanceLog, UpdateCtx ctx, Collection<UpdateRule> rules) {
    // Runs before the log starts, so an archive-range rejection throws before any rule is logged
    // or any transaction row is written.
    checkDataArchive(ctx, rules);

    boolean saveLog = balanceLog != null;
    if (saveLog) {
      balanceLog.startLog(rules, ctx);
    }

    List<BalEngine> engines = new ArrayList<>(rules.size());

    try {
      List<UpdateRule> asyncRules = new ArrayList<>(rules.size());
      boolean isReCal = ctx.isReCalMode();

      for (UpdateRule rule : rules) {
        // Outside recalculation, rules on async tables are only queued here; their table names go
        // into the ctx sets that publishTx later turns into notifications.
        if (!isReCal && rule.getBalanceTB().isAsyncUpdate()) {
          asyncRules.add(rule);
          ctx.getAllAsyncBals().add(rule.getBalanceNo());
        } else {
          engines.add(new BalEngine(ctx, rule));
          ctx.getPartAsyncBals().add(rule.getBalanceNo());
        }
      }

      // 先生成本次更新交易。
      createTxInfo(ctx, engines);

      // These track the engine running when an exception hits, so the failure is logged against
      // that rule with its timing and snapshot count.
      UpdateRule currentRule = null;
      BalEngine currentEngine = null;
      try {
        for (BalEngine engine : engines) {
          currentEngine = engine;
          currentRule = engine.getRule();

          if (saveLog) {
            balanceLog.startRule(currentRule);
          }

          if (isReCal) {
            engine.doReCal();
          } else {
            engine.doUpdate();
          }

          if (saveLog) {
            balanceLog.setSuccess(currentRule, engine.getPluginUseTime(), engine.getSpDataCount());
          }
        }
      } catch (Throwable ex) {
        if (currentRule != null && saveLog) {
          long useTime = 0;
          int spDataCount = 0;
          if (currentEngine != null) {
            useTime = currentEngine.getPluginUseTime();
            spDataCount = currentEngine.getSpDataCount();

          }
          balanceLog.setFail(currentRule, useTime, spDataCount, ex);
        }
        throw ex;
      }

      // 最后生成异步更新消息。
      createAsyncInfo(ctx, asyncRules);
    }
    finally {
      // Engines are closed on every path, including when createTxInfo or an engine throws.
      for (BalEngine engine : engines) {
        engine.close();
      }
    }
  }
  // endregion Internal

  // region AboutArchive
  private static long getMinBill(Set<Object> billIds) {
    // Non-numeric ids are skipped; if none is numeric the result stays Long.MAX_VALUE and the
    // archive check below never rejects.
    long minBill = Long.MAX_VALUE;
    for (Object billId : billIds) {
      if (billId instanceof Number) {
        long id = ((Number) billId).longValue();
        minBill = Math.min(minBill, id);
      }
    }
    return minBill;
  }

  private static void checkDataArchive(UpdateCtx ctx, Collection<UpdateRule> rules) {
    ISimpleProperty key = ctx.getBillType().getPrimaryKey();
    // The check applies only to primary keys of type long or int; other key types return without
    // checking.
    if (key == null || key.getPropertyType() == null) {
      return;
    }

    String name = key.getPropertyType().getSimpleName();
    if (!"long".equals(name) && !"int".equals(name)) {
      return;
    }

    Set<Object> billIds = ctx.getBillIds();
    long minBill = getMinBill(billIds);
    Set<String> bals = new HashSet<>(8);

    for (UpdateRule rule : rules) {
      String bal = rule.getBalanceNo();
      // Each balance table is checked once even when several rules point at it.
      if (!bals.add(bal)) {
        continue;
      }

      String bill = rule.getEntityNumber();
      long limitId = BalInnerUtil.getSpDataLimitId4Check(bal, bill);

      // Example: a smallest bill id of 100 against a limit of 150 rejects the whole update through
      // throwIdLimitMsg, which always throws.
      if (minBill < limitId) {
        throwIdLimitMsg(ctx, limitId);
        return;
      }
    }
  }

  private static void throwIdLimitMsg(UpdateCtx ctx, long limitId) {
    IDataEntityProperty billNoPro = ctx.getBillType().findProperty("billno");
    // Bill numbers are shown when the entity has a billno property; otherwise raw ids are listed.
    String selectCol = billNoPro == null ? "id" : "billno";

    QFilter fs = new QFilter("id", "in", ctx.getBillIds())
        .and("id", "<=", limitId);

    StringBuilder msg = new StringBuilder();

    try (DataSet datas = QueryServiceHelper.queryDataSet("throwIdLimitMsg", ctx.getEntityNumber(),
        selectCol, fs.toArray(), null)) {
      int count = 0;
      for (Row data : datas) {
        if (count != 0) {
          msg.append(", ");
        }
        msg.append(data.get(selectCol));
        // Stops once the list passes 200 characters and appends "..." to keep the error message
        // short.
        if (msg.length() > 200) {
          msg.append("...");
          break;
        }
        count++;
      }
    }

    String errorMsg = ResManager.loadKDString(
        "余额更新失败：快照结转记录点范围内的单据不允许余额更新，具体的单据有：{0}。",
        "BalManager_2", "bos-biz-balance", msg);
    throw new KDBizException(errorMsg);
  }
  // endregion AboutArchive

  private static String getAndCheckEntity(Collection<UpdateRule> rules) {
    String entity = null;
    for (UpdateRule rule : rules) {
      String ruleEntity = rule.getEntityNumber();
      // The first rule fixes the entity; any later rule with a different entity throws. An empty
      // collection returns null.
      if (entity == null) {
        entity = ruleEntity;
      } else {
        if (!entity.equals(ruleEntity)) {
          throw new RuntimeException(
              ResManager.loadKDString(
                  "重算的规则集合，必须为同一个单据的规则。",
                  "BalManager_0", "bos-biz-balance"));
        }
      }
    }
    return entity;
  }

  // region ClearSpData
  private static void clearSpData(Map<BalanceTB, List<TxInfo>> balTxs) {
    BalLogUtil.info("BalManager.clearSpData start");

    for (Map.Entry<BalanceTB, List<TxInfo>> entry : balTxs.entrySet()) {
      BalanceTB bal = entry.getKey();
      // All transactions of the table are cleared here, not only the synchronous status-2 ones
      // that rollBackSyncRules reverses.
      List<Long> txIds = entry.getValue().stream()
          .map(TxInfo::getTxid)
          .collect(Collectors.toList());

      if (!txIds.isEmpty()) {
        clearSpData(bal.getDbRoute(),
            String.format("DELETE FROM %s WHERE FUPDATETIME %s ",
                bal.getTmpSnapshotTb(), QFUtil.getIdsFilter(txIds)));
      }
    }
  }

  private static void clearSpData(DBRoute db, String sql) {
    // Each delete runs in its own new transaction; a failure is marked for rollback and rethrown
    // to doRollBackData.
    try (TXHandle tx = TX.requiresNew("CLEAR_SPDATA")) {
      try {
        DB.execute(db, sql);
      } catch (Throwable e) {
        tx.markRollback();
        throw e;
      }
    }
  }
  // endregion ClearSpData

  // region OCC
  private static void addTx2BizDB(BalanceTB bal, List<Object[]> params, DBRoute billDb) {
    // The transaction table is looked up or created in the bill's database; the seven placeholders
    // match the arrays built in createTxInfo.
    String txTb = bal.getOrCreateTxTb(billDb);

    String sql = "INSERT INTO " + txTb
        + " (FTXID,FBAL,FDB,FXDBFLAG,FCREATERID,FCREATETIME,FPUBLISHTIME)"
        + " VALUES (?,?,?,?,?,?,?) ";

    DB.executeBatch(billDb, sql, params);
  }

  private static void addAsyncInfo2BizDB(BalanceTB bal, List<Object[]> params, DBRoute billDb) {
    // Ten placeholders, matching the order of the arrays built in createAsyncInfo.
    String asyncInfoTb = bal.getOrCreateTempAsyncInfoTb(billDb);

    String sql = "INSERT INTO " + asyncInfoTb
        + " (FID,FBILLID,FRULEID,FBAL,FBILLENTITY,FOP,FDB,FXDBFLAG,FCREATERID,FCREATETIME)"
        + " VALUES (?,?,?,?,?,?,?,?,?,?) ";

    DB.executeBatch(billDb, sql, params);
  }
  // endregion OCC

  // region ForAsyncService
  /**
   * 校验异步消息是否已更新过。
   *
   * @param param 异步消息信息。
   * @param tx    事务。
   */
  public static void checkMsgExists(ReUpdateMsg param, TXHandle tx) {
    Set<Object> ids = param.getIds();
    String sql = "SELECT FID FROM " + param.rule.getBalanceTB().getOrCreateAsyncInfoTb(param.occDb)
        + " WHERE FID " + QFUtil.getIdsFilter(ids);

    // Every id starts as missing and is removed when its row is found; any id left over means that
    // message row no longer exists.
    Set<Object> errorIds = new HashSet<>(ids);
    try (DataSet dataSet = DB.queryDataSet("checkMsgExists", param.occDb, sql)) {
      int idx = dataSet.getRowMeta().getFieldIndex("FID");
      for (Row row : dataSet) {
        errorIds.remove(row.getLong(idx));
      }
    }

    if (errorIds.isEmpty()) {
      param.setMsgSuccess(true);
    } else {
      // 消息记录已不存在，说明已被其他请求处理，回滚当前事务
      tx.markRollback();
      String msg = ResManager.loadKDString(
          "警告信息：单据已在其他请求处理完毕，当前请求不能重复处理，已回滚。",
          "BalManager_1", "bos-biz-balance");
      BalLogUtil.saveWarn("BalManager", "param=" + param + ", errorIds=" + errorIds, "checkMsgExist", msg);
      param.setMsgSuccess(false);
    }
  }

  /**
   * 清 asyncInfo 数据。
   *
   * @param param 异步消息信息。
   */
  public static void clearUpdateInfo(ReUpdateMsg param) {
    BalLogUtil.info("BalManager.clearUpdateInfo start: msgSuccess={},ids.size={}",
        param.isMsgSuccess(), param.getIds().size());

    if (param.getIds().isEmpty()) {
      return;
    }

    // Rows are deleted only when checkMsgExists found all of them; otherwise this does nothing.
    if (param.isMsgSuccess()) {
      // The delete commits in its own transaction, apart from the caller's.
      try (TXHandle tx = TX.requiresNew("clearUpdateInfo")) {
        String sql = "DELETE FROM " + param.rule.getBalanceTB().getOrCreateAsyncInfoTb(param.occDb)
            + " WHERE FID " + QFUtil.getIdsFilter(param.getIds());
        try {
          DB.execute(param.occDb, sql);
        } catch (Throwable e) {
          tx.markRollback();
          throw e;
        }
      }
    }
  }
  // endregion ForAsyncService

  // region AddBizDbRecord
  private static void addBizDBRecord(String balName, String appId, String dbKey, String type) {
    BalLogUtil.info("BalManager.addBizDBRecord start");

    QFilter fs = new QFilter("db", "=", dbKey)
        .and("bal", "=", balName)
        .and("type", "=", type);

    // Check-then-insert; when a concurrent request inserts the same record first, the
    // unique-constraint error is only logged and the call still returns normally.
    if (!QueryServiceHelper.exists("bal_occurred_dbs", fs.toArray())) {
      try (TXHandle tx = TX.requiresNew("ADD_BIZ_DB_RECORD")) {
        try {
          DynamicObject record = BusinessDataServiceHelper.newDynamicObject("bal_occurred_dbs");
          record.set("bal", balName);
          record.set("db", dbKey);
          record.set("app", appId);
          record.set("type", type);
          record.set("creater", RequestContext.getOrCreate().getCurrUserId());
          record.set("createtime", new Date());
          SaveServiceHelper.save(new DynamicObject[] {record});
        } catch (Throwable e) {
          tx.markRollback();
          if (!BalLogUtil.isUniqueError(e)) {
            throw e;
          }
          // 唯一约束冲突时只记录日志
          BalLogUtil.saveError("BalManager", String.format("dbKey=%s", dbKey), "addBizDBRecord", e);
        }
      }
    }
  }

  private static void tryAddBizDBRecord(BalanceTB bal, String appId, String dbKey, String type) {
    String cacheKey = appId + type;
    // putIfAbsent returns null only for the first caller with this app id and type, so the
    // database check runs once per key on this BalanceTB; on failure the key is removed so a later
    // call retries.
    if (bal.getOccAppCache().putIfAbsent(cacheKey, cacheKey) == null) {
      try {
        addBizDBRecord(bal.getName(), appId, dbKey, type);
      } catch (Throwable e) {
        bal.getOccAppCache().remove(cacheKey);
        throw e;
      }
    }
  }
  // endregion AddBizDbRecord

  // 获取余额表对应的规则方案
  public static List<UpdateRule> loadUpdateRule(String balanceTB) {
    BalanceTB bal = BalanceTB.getBalanceTB(balanceTB);
    List<UpdateRule> matchRules = new ArrayList<>();
    // A disabled table yields an empty list; either way the caller gets an unmodifiable view.
    if (bal.isEnable()) {
      // 可使用额度表的前提下再筛选规则方案
      matchRules = UpdateRuleCache.getUpdateRuleByBal(balanceTB, null);
    }
    return Collections.unmodifiableList(matchRules);
  }

  // 满足条件的规则方案
  private static List<UpdateRule> loadUpdateRule(String srcBillNumber, String op) {
    List<UpdateRule> rules = UpdateRuleCache.getUpdateRuleByBill(srcBillNumber, new IRuleFilter() {
      @Override
      public boolean filter(UpdateRule rule) {
        // A rule is kept only when it is enabled, matches the operation, and its balance table is
        // enabled.
        return rule.isEnable() && rule.isMatchUpdate(op)
            && rule.getBalanceTB().isEnable();
      }
    });
    BalLogUtil.info("BalManager.loadUpdateRule size = " + rules.size());
    return rules;
  }

  // region PublishTx
  static void publishTx(UpdateCtx ctx) {
    // A null ctx sends nothing.
    if (ctx != null) {
      MainEntityType billType = ctx.getBillType();
      String dbKey = billType.getDBRouteKey();
      String appId = billType.getAppId();

      List<NotifyMsg> notifyMsgs = new ArrayList<>(4);
      // 通知部分异步的余额表
      for (String bal : ctx.getPartAsyncBals()) {
        // Tables handled in-line by engines are flagged true; tables handled only through async
        // rows are flagged false.
        notifyMsgs.add(new NotifyMsg(dbKey, appId, bal, true));
      }
      // 通知全部异步的余额表
      for (String bal : ctx.getAllAsyncBals()) {
        notifyMsgs.add(new NotifyMsg(dbKey, appId, bal, false));
      }
      notifyMQConsumer(notifyMsgs);
    }
  }

  /**
   * 通知 MQ 消费者处理。
   *
   * @param notifyMsgs 通知单元 集合
   */
  public static void notifyMQConsumer(Collection<NotifyMsg> notifyMsgs) {
    if (notifyMsgs != null) {
      // An empty collection becomes an empty array, which the array overload ignores.
      notifyMQConsumer(notifyMsgs.toArray(new NotifyMsg[0]));
    }
  }

  /**
   * 通知 MQ 消费者处理。
   *
   * @param notifyMsgs 通知单元 集合
   */
  public static void notifyMQConsumer(NotifyMsg... notifyMsgs) {
    if (notifyMsgs == null || notifyMsgs.length == 0) {
      return;
    }

    boolean useMQ = BalConfig.isServiceByMQ();
    BalLogUtil.info("BalManager.notifyMQConsumer start: " + Arrays.toString(notifyMsgs) + ",useMQ: " + useMQ);

    if (useMQ) {
      MessagePublisher pub = null;
      try {
        // One partition publisher serves all messages and is closed in finally even if a publish
        // throws.
        pub = MQFactory.get().createPartitionPublisher("bal_queue", "bal.tx_notify",
            PartitionStrategy.APP_ID);
        for (NotifyMsg info : notifyMsgs) {
          // 按应用分区
          pub.publish(JSON.toJSONString(info), info.getAppId());
        }
      } finally {
        if (pub != null) {
          pub.close();
        }
      }
    } else {
      for (NotifyMsg info : notifyMsgs) {
        // Without MQ each message is passed, as JSON, straight to the balance service of its app.
        BalServiceHelper.invokeBalService(info.getAppId(), "mockNotifyMsg", JSON.toJSONString(info));
      }
    }

    BalLogUtil.info("BalManager.notifyMQConsumer end");
  }
  // endregion PublishTx

  // region Poll
  /**
   * 执行全部未完成或未提取的交易。
   *
   * @return true，获得锁并执行了轮询。
   */
  public static boolean pollingAllTxs() {
    BalLogUtil.info("BalManager.pollingAllTxs start");
    // tryLock does not block: only the lock holder polls, others return false at once, and the
    // lock is released when the try block closes.
    try (DLock lock = DLock.create("bal_pollingAllTxs")) {
      boolean canDo = lock.tryLock();

      if (canDo) {
        BalEngineUtil.pollingAllTxs();
      }

      return canDo;
    }
  }
  // endregion Poll
}
