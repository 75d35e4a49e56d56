/*
 * Finds bills that still have status-A rows in the sparse table but no longer exist in their bill
 * entity, and rolls those rows back through the balance update rules. checkData() collects
 * distinct bill ids in [fromId, toId) and then removes every id the bill entity still returns,
 * leaving the deleted ones in resultId. repair() runs that check, rolls the found ids back in
 * batches, and then moves lastsuccessid to toId.
 */
package kd.bos.bal.business.repair;

import java.util.ArrayList;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

class RepairBillIsDel extends RepairBase {

    private final String balName;
    private List<UpdateRule> rules;
    private final String ruleId;
    private final String billName;
    private final long minLimitBillId;

    public RepairBillIsDel(DynamicObject taskInfo) {
        super(taskInfo);
        this.fromId = this.fromId == 0 ? 1L : this.fromId;

        this.balName = taskInfo.getString("parenttask.bal.id");
        this.billName = taskInfo.getString("bill.id");
        // handleFs raises fromId to this limit, so smaller bill ids are never checked.
        this.minLimitBillId = BalInnerUtil.getSpDataLimitId4Check(balName, billName);
        this.ruleId = taskInfo.getString("rule.id");
        if (StringUtils.isNotBlank(ruleId)) {
            UpdateRule rule = UpdateRuleCache.getUpdateRuleFromCache(ruleId);
            // A named rule must be in the cache; otherwise construction fails rather than falling
            // back to all rules.
            if (rule == null) {
                throw new KDBizException(ResManager.loadKDString("规则解析失败：rule is null。", "RepairBillIsDel_0", "bos-biz-balance"));
            }
            this.rules = new ArrayList<>(1);
            rules.add(rule);
        }
        // A set replaces the base list, so removing still-existing bills is a direct lookup and
        // repeated ids collapse.
        this.resultId = new HashSet<>(batch);
    }

    @Override
    protected void checkData() {
        handleFs();
        taskInfo.set("param_tag", buildParamMsg());
        // An empty or inverted range skips both queries and leaves lastsuccessid untouched.
        if (this.fromId >= this.toId) {
            // 不执行查询-》final 直接返回 不记录offset
            return;
        }

        String actualTb = taskInfo.getString("sparseseq.actualtb");
        String dbKey = taskInfo.getString("sparseseq.dbkey");

        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT DISTINCT").append("fbillid").append("FROM")
            .append(actualTb);
        sql.append("WHERE").append("fbillid>=?", fromId);
        sql.append("AND").append("fbillid<?", toId);
        if (this.idSet != null) {
            sql.append("AND").appendIn("fbillid", this.idSet);
        }
        sql.append("AND").append("fbillname=?", billName);
        if (StringUtils.isNotBlank(ruleId)) {
            sql.append("AND").append("fupdateruleid=?", ruleId);
        }
        sql.append("AND").append("fstatus=?", "A");

        // Starts at fromId, so a query with no rows records fromId as the checkpoint.
        long maxId = fromId;
        try (DataSet balData = DB.queryDataSet("CheckBillIsDel.check", DBRoute.of(dbKey), sql)) {
            for (Row row : balData) {
                long billId = row.getLong("fbillid");
                this.resultId.add(billId);
                maxId = Math.max(maxId, billId);
            }
        }

        // 过滤掉未删除的数据
        QFilter fs = new QFilter("id", "in", this.resultId);
        try (DataSet billData = QueryServiceHelper.queryDataSet("CheckBillIsDel.check", billName, "id", fs.toArray(),
            null)) {
            for (Row row : billData) {
                resultId.remove(row.getLong("id"));
            }
        }

        // The checkpoint moves only when no deleted bill was found, so a range with findings is
        // scanned again.
        if (this.resultId.isEmpty()) {
            // 标记检查点
            setLastSuccessId(maxId);
        }
    }

    /**
     * Without a rule id, all rules for the balance and bill are loaded once and reused.
     */
    private List<UpdateRule> getBillRules() {
        if (rules == null) {
            rules = UpdateRuleCache.getUpdateRule(balName, billName);
        }
        return rules;
    }

    @Override
    protected void repair4Check(List<?> dataIds) {
        List<UpdateRule> rules = getBillRules();
        RepairTaskUtil.repair4rollBack(rules, dataIds);
    }

    @Override
    public void repairData(TreeSet<Object> ids) {
        List<UpdateRule> rules = getBillRules();

        RepairTaskUtil.repair4rollBack(rules, ids);
    }

    @Override
    protected String buildParamMsg() {
        String msg = super.buildParamMsg();
        msg += ", minLimitBillId = " + minLimitBillId;
        return msg;
    }

    /**
     * resultId is cleared after rollback so savePointInfo sees no findings; lastsuccessid then
     * jumps to toId unless the range was empty or toId is Long.MAX_VALUE.
     */
    @Override
    public void repair() {
        checkData();

        if (!this.resultId.isEmpty()) {
            TreeSet<Object> ids = new TreeSet<>();
            for (Object billId : this.resultId) {
                ids.add(billId);
                if (ids.size() >= batch) {
                    repairData(ids);
                    ids.clear();
                }
            }

            if (!ids.isEmpty()) {
                repairData(ids);
            }
            resultId.clear();
        }

        if (this.fromId < this.toId && this.toId < Long.MAX_VALUE) {
            // 记录offset
            setLastSuccessId(this.toId);
        }
        savePointInfo();
    }

    /**
     * Raises fromId step by step: to the checkpoint id, then to minLimitBillId, then in mode B to
     * lastSuccessId. Example: fromId 1, checkpoint 500, limit 300 and lastSuccessId 800 in mode B
     * give 500, 500, then 800. No filters are added, so otherFs stays null.
     */
    @Override
    protected void handleFs() {
        if (this.point != null) {
            this.fromId = Math.max(this.point.getIdPoint(), fromId);
        }
        if (this.minLimitBillId > this.fromId) {
            this.fromId = this.minLimitBillId;
        }
        if ("B".equals(taskMode)) {
            fromId = this.lastSuccessId > this.fromId ? lastSuccessId : this.fromId;
        }
    }

    /**
     * Unused here, since checkData() scans the whole range without batching.
     */
    @Override
    protected void checkData(TreeSet<Object> dataIds) {
        // NONE
    }

    /**
     * Checkpoint rows written by this task are marked with type D.
     */
    @Override
    protected String getTaskType4Point(){
        return "D";
    }

}
