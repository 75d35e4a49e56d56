/*
 * Prepares and runs sparse-data split jobs for a balance model on top of BalSparseTaskHandle.
 * checkTask rejects a parent task whose time point lies past the configured limit date, then
 * rewrites the task's idpoint from that time point. addTask gathers one SparseSeqParam per
 * partition table of the model, plus the column-back table when it holds rows. For each target
 * bill it records the ID limit point and hands one SpDataSplitTask per table to buildTask.
 * handleTaskMsg runs SpDataSplit for a single child task and marks it F.
 */
package kd.bos.bal.business.archive;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import kd.bos.algo.DataSet;
import kd.bos.bal.business.core.BalConfig;
import kd.bos.bal.business.core.BalSparseTaskHandle;
import kd.bos.bal.business.sparse.SparseSeqParam;
import kd.bos.bal.common.BalTaskUtil;
import kd.bos.bal.common.BalUtil;
import kd.bos.bal.common.TaskMsg;
import kd.bos.biz.balance.engine.UpdateRuleCache;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MetadataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 提数拆分任务初始化
 */
class SpDataSplitTaskHandle extends BalSparseTaskHandle {

    SpDataSplitTaskHandle() {
        super("bal_spdata_split", "bal_spdata_split_task", "3");
    }

    @Override
    protected void handleTaskMsg(TaskMsg msg, DynamicObject taskInfo) {
        SpDataSplit handle = new SpDataSplit(taskInfo);
        handle.setTaskMode(msg.getMode());
        handle.split();
        // Status F is set only after split returns; if split throws, the status stays as it was.
        taskInfo.set("status", "F");
    }

    @Override
    protected void checkTask(DynamicObject taskInfo) {
        checkLimitId(taskInfo);
    }

    private void checkLimitId(DynamicObject taskInfo) {
        //检测本次提数数据是否超出最大提数范围
        String balId = taskInfo.getString("bal.id");
        BalConfig config = BalConfig.loadBalConfig(balId);
        int limitDay = config.getSpDataSplitLimitDay();
        Date limitDate = BalUtil.getDateByDays(limitDay);
        Date timePoint = taskInfo.getDate("timepoint");
        // A timepoint equal to or earlier than the limit date passes; only one strictly later than
        // it throws.
        if (limitDate.before(timePoint)) {
            throw new KDBizException(ResManager.loadKDString("ID分界点超出了参数配置，时间分界点不能大于：{0}。",
                    "SpDataSplitTaskHandle_0", "bos-biz-balance", limitDate));
        }
        // 重新计算ID界限点
        taskInfo.set("idpoint", BalUtil.getIdByDate(timePoint));
    }

    @Override
    protected void addTask(DynamicObject parentTask) {
        String balName = parentTask.getString("bal.id");

        //获取bal的数据库分区
        MainEntityType type = MetadataServiceHelper.getDataEntityType(balName);
        // Every partition table found for the entity alias on its route gets its own sparse
        // sequence, so a split covers all partitions.
        String[] tbs = BalTaskUtil.getXdbs(type.getAlias(), DBRoute.of(type.getDBRouteKey()));
        List<SparseSeqParam> params = new ArrayList<>(tbs.length);
        for (String table : tbs) {
            params.add(new SparseSeqParam(balName, table));
        }
        // Added after the partition params so the same per-bill loop also covers the column-back
        // table.
        appendKBTableData(balName, params);
        Set<String> bills = new HashSet<>(tbs.length);
        String billName = parentTask.getString("bill.id");
        // A bill set on the parent limits the job to that bill. Otherwise every bill with an
        // update rule for this model is split, and the set keeps each bill once.
        if (StringUtils.isNotBlank(billName)) {
            bills.add(billName);
        } else {
            List<UpdateRule> rules = UpdateRuleCache.getUpdateRuleByBal(balName);
            for (UpdateRule rule : rules) {
                bills.add(rule.getEntityNumber());
            }
        }
        for (String bill : bills) {
            buildTaskBySeqParam(parentTask, params, bill);
        }
    }

    private void appendKBTableData(String balName, List<SparseSeqParam> params) {
        // 若为t+0余额表，需要拆分科补表中数据
        BalanceTB balanceTB = BalanceTB.getBalanceTB(balName);
        // Only real-time balance models are checked. The TOP 1 query only tests for any row, so an
        // empty column-back table adds no work.
        if (balanceTB.isRealBal()) {
            // 判断科补表是否有数据，若无数据，不需要筛选科补表
            String kbTB = balanceTB.getColBackTb();
            String sql = "SELECT TOP 1 FKEYCOL FROM " + kbTB;
            try (DataSet data = DB.queryDataSet("appendKBTableData", balanceTB.getDbRoute(), sql)){
                if (data.hasNext()) {
                    // Uses the form that names the route, the table and fid as the id column,
                    // unlike the two-argument partition params.
                    params.add(new SparseSeqParam(balanceTB.getDbRoute(), kbTB, kbTB, "fid"));
                }
            }
        }
    }

    private void buildTaskBySeqParam(DynamicObject parentTask, List<SparseSeqParam> params, String bill) {
        // 更新ID界限点控制表
        SpDataSplitUtil.addOrUpdateLimitId(parentTask, bill);
        List<Callable<String>> tasks = new ArrayList<>(params.size());
        for (SparseSeqParam param : params) {
            tasks.add(new SpDataSplitTask(parentTask, param, bill));
        }
        buildTask(tasks);
    }

}
