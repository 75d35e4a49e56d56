/*
 * Finds bills that still carry stored data rows for a disabled update rule and rolls them back
 * through RepairTaskUtil.repair4rollBack. The batch checkData is empty; instead the no-argument
 * checkData scans the whole id range at once. It verifies that the rule is disabled, narrows the
 * range in handleFs, queries distinct bill ids from the sparse sequence table, and fills resultId.
 * repair then splits resultId into batches, rolls each batch back, and records toId as the last
 * success point.
 */
package kd.bos.bal.business.repair;

import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bal.business.core.BalInnerUtil;
import kd.bos.biz.balance.engine.UpdateRuleCache;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.exception.KDBizException;

/**
 * rule store compare
 */
class RepairRuleDisable extends RepairBase {
        private final UpdateRule rule;
        private final long minLimitBillId;

        public RepairRuleDisable(DynamicObject taskInfo) {
            super(taskInfo);
            // fromId为0时从1开始
            fromId = fromId == 0L ? 1L : fromId;

            final String ruleId = taskInfo.getString("rule.id");
            rule = UpdateRuleCache.getUpdateRuleFromCache(ruleId);
            if (rule == null) {
                String msgKeyByCode = "RepairRuleDisable_1";
                String msgAlias = ResManager.loadKDString("规则解析失败：rule is null。", msgKeyByCode,
                        "bos-biz-balance");
                throw new KDBizException(msgAlias);
            }

            // Ids are collected here by checkData and drained by repair.
            resultId = new HashSet<>(this.batch);
            minLimitBillId = BalInnerUtil.getSpDataLimitId4Check(rule.getBalanceNo(), rule.getEntityNumber());
        }

        @Override
        protected void checkUpdateRule() {
            if (rule.isEnable()) {
                String msgKeyByCode = "RepairRuleDisable_0";
                String msgAlias = ResManager.loadKDString("规则不能是启用的。", msgKeyByCode, "bos-biz-balance");
                throw new KDBizException(msgAlias);
            }
        }

        @Override
        protected void checkData(TreeSet<Object> dataIds) {
        }

        @Override
        protected void checkData() {
            // step1 规则校验
            checkUpdateRule();

            // 计算id范围，含单据最小id限制
            this.handleFs();
            taskInfo.set("param_tag", buildParamMsg());

            // An empty or inverted range, e.g. fromId 800 and toId 500 after handleFs, skips the
            // query.
            if (fromId >= toId) {
                return;
            }
            String actualTb = taskInfo.getString("sparseseq.actualtb");
            String dbKey = taskInfo.getString("sparseseq.dbkey");

            SqlBuilder sql = new SqlBuilder();
            // Only rows in [fromId, toId) for this rule with fstatus A are read, from the table
            // and database named in the task's sparse sequence settings.
            sql.append("SELECT DISTINCT").append("fbillid").append("FROM")
                    .append(actualTb);
            sql.append("WHERE").append("fbillid>=?", fromId);
            sql.append("AND").append("fbillid<?", toId);
            sql.append("AND").append("fupdateruleid=?", rule.getId());
            // 状态过滤条件
            sql.append("AND").append("fstatus=?", "A");
            try (DataSet balData = DB.queryDataSet("CheckBillIsDel.check", DBRoute.of(dbKey), sql)) {
                for (Row row : balData) {
                    resultId.add(row.getLong("fbillid"));
                }
            }
            // An unbounded toId of Long.MAX_VALUE is not saved as a resume point.
            if (toId < Long.MAX_VALUE) {
                setLastSuccessId(toId);
            }
        }

        /** 修复错误数据 */
        @Override
        protected void repair4Check(List<?> dataIds) {
            RepairTaskUtil.repair4rollBack(rule, dataIds);
        }

        @Override
        public void repairData(TreeSet<Object> ids) {
            RepairTaskUtil.repair4rollBack(rule, ids);
        }

        /** 执行修复：按规则回滚查到的单据 */
        @Override
        public void repair() {
            // step1 规则校验
            checkUpdateRule();

            // step2 check data
            checkData();

            // step3 分批回滚
            if (!resultId.isEmpty()) {
                // Each call gets at most batch ids: with batch 500 and 1200 ids, three calls get
                // 500, 500 and 200. The TreeSet sorts ids only within a call, since resultId is a
                // HashSet.
                TreeSet<Object> ids = new TreeSet<>();
                for (Object billId : resultId) {
                    ids.add(billId);
                    if (ids.size() >= batch) {
                        repairData(ids);
                        ids.clear();
                    }
                }
                if (!ids.isEmpty()) {
                    repairData(ids);
                }
                // Cleared so that a later repair call starts from an empty result.
                resultId.clear();
            }
            // step4 更新断点ID
            if (fromId < toId && toId < Long.MAX_VALUE) {
                setLastSuccessId(toId);
            }
        }

        @Override
        protected void handleFs() {
            // Only the rule's minimum bill id and, in mode B, lastSuccessId can raise fromId here;
            // no filter is appended.
            if (minLimitBillId > fromId) {
                fromId = minLimitBillId;
            }
            if ("B".equals(taskMode)) {
                fromId = lastSuccessId > fromId ? lastSuccessId : fromId;
            }
        }

        @Override
        protected String buildParamMsg() {
            String msg = super.buildParamMsg();
            msg += ", minLimitBillId = " + minLimitBillId;
            return msg;
        }

        @Override
        protected String getTaskType4Point() {
            return "E";
        }
}
