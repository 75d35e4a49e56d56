/*
 * Records one bal_balance_log header per instance, with one detail entry per update rule holding
 * its timing, sp-data count and outcome. startLog creates the header and first-pass details
 * numbered from 1. Each rule then goes through startRule and then setSuccess or setFail.
 * startReTryLog appends retry details whose numbering continues after the first pass, and save
 * writes the whole record in its own transaction. startReTryLog and startRule need startLog to
 * have run, because they read the header and the detail maps it creates.
 */
package kd.bos.bal.business.core;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bal.common.BalLogUtil;
import kd.bos.biz.balance.model.UpdateCtx;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.util.TraceIdUtil;

class BalanceLog {

    private static final String T_LOG = "bal_balance_log";
    private static final String F_BILL_NAME = "billname";
    private static final String F_BILL_IDS_TAG = "billids_tag";
    private static final String F_OP = "op";
    private static final String F_TYPE = "type";
    private static final String F_USE_TIME = "usetime";
    private static final String F_START = "start";
    private static final String F_RESULT = "result";
    private static final String F_CREATER = "creater";
    private static final String F_TRACEID = "traceid";
    private static final String F_DETAIL = "detail";
    private static final String EF_RULE_NO = "ruleno";
    private static final String EF_SEQ = "seq";
    private static final String EF_DB_RUTE = "dbrute";
    private static final String EF_UPDATE_TYPE = "updatetype";
    private static final String EF_RULE_START = "rulestart";
    private static final String EF_RULE_USE_TIME = "ruleusetime";
    private static final String EF_SPDATA_COUNT = "spdatacount";
    private static final String EF_RULE_PLUGIN_TIME = "ruleplugintime";
    private static final String EF_RULE_MSG = "rulemsg";
    private static final String F_HEAD_MSG = "headmsg";
    private static final String EF_RULE_RESULT = "ruleresult";

    /**
     * First-pass details use "2", "1" and "0" for unexecuted, success and fail; retry details use
     * "5", "3" and "4". Both sets go into the same ruleresult field.
     */
    private static final String RESULT_UNEXECUTED = "2";
    private static final String RESULT_SUCCESS = "1";
    private static final String RESULT_FAIL = "0";
    private static final String RESULT_TRY_UNEXECUTED = "5";
    private static final String RESULT_TRY_SUCCESS = "3";
    private static final String RESULT_TRY_FAIL = "4";

    /**
     * The header type is "0" when ctx.isBizRollback() is true, otherwise "1". setTypeAsyncTask
     * later overwrites it with "2".
     */
    private static final String TYPE_UPDATE = "1";
    private static final String TYPE_ROLLBACK = "0";
    private static final String TYPE_ASYNC_TASK = "2";
    // 流水起始时间，因为同步和异步操作的不是同一个对象，所以保存在这个对象，避免初始化时间不对
    private Date start = TimeServiceHelper.now();
    private DynamicObject info;
    /**
     * Keyed by rule id. If two rules share an id, the later detail replaces the earlier one in the
     * map, and the earlier detail stays in the collection but is never updated.
     */
    private Map<String, DynamicObject> detailMap;
    private Map<String, DynamicObject> reTryDetailMap;

    public BalanceLog() {
        BalLogUtil.info("BalanceLog.init");
    }

    private void initLog(UpdateCtx ctx) {
        // Only the first call builds the header. Later calls, even with a different ctx, change
        // nothing. The result starts as success, and only setFail(ctx, e) changes it at header
        // level.
        if (this.info == null) {
            this.info = BusinessDataServiceHelper.newDynamicObject(T_LOG);
            this.info.set(F_BILL_NAME, ctx.getEntityNumber());
            this.info.set(F_BILL_IDS_TAG, SerializationUtils.toJsonString(ctx.getBillIds()));
            this.info.set(F_OP, ctx.getOpAlias());
            this.info.set(F_TYPE, ctx.isBizRollback() ? TYPE_ROLLBACK : TYPE_UPDATE);
            this.info.set(F_START, this.start);
            this.info.set(F_TRACEID, TraceIdUtil.getCurrentTraceIdString());
            this.info.set(F_RESULT, RESULT_SUCCESS);
            this.info.set(F_CREATER, RequestContext.getOrCreate().getCurrUserId());
        }
    }

    /**
     * If startLog has not run, info or detailMap is null and this throws a NullPointerException.
     * For example, three first-pass rules take seq 1 to 3, and two retry rules then take 4 and 5.
     * Retry details do not set updatetype.
     */
    public void startReTryLog(List<UpdateRule> rules, UpdateCtx ctx) {
        DynamicObjectCollection details = this.info.getDynamicObjectCollection(F_DETAIL);
        DynamicObject detail = null;
        String ruleNo = null;
        // 初始化map,应该尽量避免扩容
        this.reTryDetailMap = new HashMap<>(rules.size());
        int seq = this.detailMap.size() + 1;
        for (UpdateRule rule : rules) {
            detail = details.addNew();
            ruleNo = rule.getId();
            this.reTryDetailMap.put(ruleNo, detail);
            detail.set(EF_SEQ, seq++);
            detail.set(EF_RULE_NO, ruleNo);
            detail.set(EF_DB_RUTE, rule.getBalanceTB().getDbRoute().getRouteKey());
            detail.set(EF_RULE_RESULT, RESULT_TRY_UNEXECUTED);
        }
    }

    public void startLog(Collection<UpdateRule> rules, UpdateCtx ctx) {
        this.initLog(ctx);
        DynamicObjectCollection details = this.info.getDynamicObjectCollection(F_DETAIL);
        // 初始化map,应该尽量避免扩容
        this.detailMap = new HashMap<>(rules.size());
        int seq = 1;
        for (UpdateRule rule : rules) {
            DynamicObject detail = details.addNew();
            String ruleNo = rule.getId();
            this.detailMap.put(ruleNo, detail);
            detail.set(EF_SEQ, seq++);
            detail.set(EF_RULE_NO, ruleNo);
            detail.set(EF_DB_RUTE, rule.getBalanceTB().getDbRoute().getRouteKey());
            detail.set(EF_RULE_RESULT, RESULT_UNEXECUTED);
            detail.set(EF_UPDATE_TYPE, rule.getBalanceTB().getUpdateType());
        }
    }

    public void startRule(UpdateRule rule) {
        this.startRule(rule, false);
    }

    public void startRule(UpdateRule rule, boolean isReTry) {
        // startRule must run before setSuccess or setFail for the same rule, since both compute
        // use time from the rulestart set here. An unknown rule id gives a null entry and a
        // NullPointerException.
        DynamicObject entry = isReTry ? this.reTryDetailMap.get(rule.getId()) : this.detailMap.get(rule.getId());
        entry.set(EF_RULE_START, TimeServiceHelper.now());
    }

    private long getUseTime(Date start) {
        // Elapsed milliseconds; for example, a start at 1000 ms and a now of 2250 ms give 1250.
        Date now = TimeServiceHelper.now();
        return now.getTime() - start.getTime();
    }

    public void setSuccess(UpdateRule rule, long pluginTime, int spDataCount) {
        this.setSuccess(rule, pluginTime, spDataCount, false);
    }

    /**
     * A per-rule failure only marks its own detail. The header result stays success unless
     * setFail(ctx, e) is called.
     */
    public void setSuccess(UpdateRule rule, long pluginTime, int spDataCount, boolean isReTry) {
        DynamicObject entry = isReTry ? this.reTryDetailMap.get(rule.getId()) : this.detailMap.get(rule.getId());
        entry.set(EF_RULE_RESULT, isReTry ? RESULT_TRY_SUCCESS : RESULT_SUCCESS);
        entry.set(EF_RULE_PLUGIN_TIME, pluginTime);
        entry.set(EF_SPDATA_COUNT, spDataCount);
        entry.set(EF_RULE_USE_TIME, this.getUseTime(entry.getDate(EF_RULE_START)));
    }

    public void setFail(UpdateRule rule, long pluginTime, int spDataCount, Throwable ex) {
        this.setFail(rule, pluginTime, spDataCount, ex, false);
    }

    public void setFail(UpdateRule rule, long pluginTime, int spDataCount, Throwable ex, boolean isReTry) {
        DynamicObject entry = isReTry ? this.reTryDetailMap.get(rule.getId()) : this.detailMap.get(rule.getId());
        entry.set(EF_RULE_RESULT, isReTry ? RESULT_TRY_FAIL : RESULT_FAIL);
        entry.set(EF_RULE_PLUGIN_TIME, pluginTime);
        entry.set(EF_SPDATA_COUNT, spDataCount);
        entry.set(EF_RULE_USE_TIME, this.getUseTime(entry.getDate(EF_RULE_START)));
        entry.set(EF_RULE_MSG, BalLogUtil.parseMsg(ex, 1600));
    }

    /**
     * This calls initLog, so a header-level failure can be recorded even if startLog never ran.
     */
    public void setFail(UpdateCtx ctx, Throwable e) {
        this.initLog(ctx);
        this.info.set(F_RESULT, RESULT_FAIL);
        this.info.set(F_HEAD_MSG, BalLogUtil.parseMsg(e, 1600));
    }

    public void setTypeAsyncTask() {
        // Without a header this does nothing, so calling it before startLog or setFail(ctx, e) has
        // no effect.
        if (this.info == null) {
            return;
        }
        this.info.set(F_TYPE, TYPE_ASYNC_TASK);
    }

    /**
     * 使用新事务保存，log信息不影响主流程
     */
    public void save() {
        BalLogUtil.info("BalanceLog.save");
        // Nothing is saved if no header was created. usetime is measured from the instance's
        // construction, not from initLog. A save failure is rolled back and logged but never
        // reaches the caller.
        if (this.info == null) {
            return;
        }
        try (TXHandle tx = TX.requiresNew("BalanceLog-save")) {
            try {
                this.info.set(F_USE_TIME, this.getUseTime(this.start));
                SaveServiceHelper.save(new DynamicObject[] {this.info});
            } catch (Throwable e1) {
                tx.markRollback();
                BalLogUtil.saveError("BalanceLog", null, "save", e1);
            }
        }
    }

}
