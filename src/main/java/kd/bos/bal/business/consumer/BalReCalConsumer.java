/*
 * Consumes bal.recal messages that ask to recalculate balances for one update rule over a set of
 * async-info ids. getParam parses the JSON into a ReUpdateMsg. applyHandle limits concurrent work
 * per account and balance table with a local semaphore. doUpdate runs the recalculation in a new
 * transaction, retries once on deadlock and then clears the processed info. Messages refused by
 * the semaphore are republished with a bumped retry counter, and every message is acknowledged at
 * the end whatever happens.
 */
package kd.bos.bal.business.consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.bal.business.core.BalConfig;
import kd.bos.bal.business.core.BalManager;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.bal.common.QFUtil;
import kd.bos.biz.balance.engine.UpdateRuleCache;
import kd.bos.biz.balance.model.BalReUpdateParam;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

/**
 * 余额表补算广播
 *
 *
 */
public class BalReCalConsumer implements MessageConsumer, Runnable {

    /**
     * 模拟消息体
     */
    private Object msg;

    /**
     * 获取参数组合String,集合,集合 非空
     *
     * @param param 原始参数
     * @return 转换后的参数
     */
    private ReUpdateMsg getParam(Object param) {
        // Only raw JSON strings are handled; null or other types are logged and dropped.
        if (!(param instanceof String)) {
            BalLogUtil.info("BalReCalConsumer.getParam illegal param = " + (param == null ? "null" : param.getClass().getName()));
            return null;
        }
        try {
            JSONObject json = JSON.parseObject((String) param);
            String op = json.getString("op");
            DBRoute occDb = DBRoute.of(json.getString("db"));
            String ruleId = json.getString("ruleId");
            UpdateRule rule = UpdateRuleCache.getUpdateRuleFromCache(ruleId);
            ReUpdateMsg info = new ReUpdateMsg(occDb, rule, op);
            // When the rule's isMatchUpdate rejects the message's op, the message is dropped
            // before its ids are read.
            if (!rule.isMatchUpdate(info.op)) {
                return null;
            }
            info.getIds().addAll(json.getJSONArray("ids"));
            // An empty id list leaves nothing to recalculate, so the message is dropped.
            if (info.getIds().isEmpty()) {
                return null;
            }
            return info;
        } catch (Throwable error) {
            BalLogUtil.saveError("BalReCalConsumer", String.valueOf(param),
                    "getParam", error);
            return null;
        }
    }

    /**
     * MQ控制台模拟消费方法
     *
     * @param param   消息体的body字段内容反序列化为JSON对象(实际情况会根据topic配置进行消息内容的序列化)。
     *                例如一个JSonObject对象，或者数组,或者没有序列化发送的原始消息体，或者为空(null),等等。
     * @param msgId   消息ID。同一条消息重试发送的情况下，topic和msgId相同。接收方可以通过这两个值去重。
     * @param resend  是否重发
     * @param acker   并发消息确认器，如果是MessageConsumer(而不是MessageExecutor),运行时该值为空
     */
    @Override
    public void onMessage(Object param, String msgId, boolean resend, MessageAcker acker) {
        // Declared outside the try so the error log can show whether the update had already gone
        // through.
        boolean applied = false;
        try {
            BalLogUtil.info("BalReCalConsumer.onMessage start： " + param);
            ReUpdateMsg msg = getParam(param);
            if (msg == null) {
                return;
            }
            applied = applyHandle(msg);
            // Republishing needs a real acker, so simulated runs through run are dropped instead.
            // The original is still acked in finally, which leaves the republished copy as the
            // only live one.
            if (!applied && acker != null) {
                //重新发送
                BalMsgUtil.rePublish(param, "bal.recal");
            }
            BalLogUtil.info("BalReCalConsumer.onMessage end");
        } catch (Throwable error) {
            BalLogUtil.saveError("BalReCalConsumer",
                    "applied = " + applied + ", param = " + param,
                    "onMessage", error);

        } finally {
            if (acker != null) {
                acker.ack(msgId);
            }
        }
    }


    private boolean applyHandle(ReUpdateMsg msg) {
        //加广播锁(资源限制-占用)
        String balName = msg.rule.getBalanceTB().getName();
        int semaphoreLimit = BalConfig.loadBalConfig(balName).getReUpdateMsgSemaphore();
        // The key combines the account, a fixed tag and the balance table name, so the limit
        // applies per account and table within this process.
        String semaphoreKey = RequestContext.getOrCreate().getAccountId() + '_' + "ReUpdateMsg" + '_' + balName;
        BalSemaphore semaphore = BalMsgUtil.getOrCreate(semaphoreKey);
        // try-with-resources closes the semaphore on every path: after doUpdate returns or throws,
        // and also when acquire was refused.
        try (BalSemaphore ignored = semaphore) {
            // acquire gets the configured limit from BalConfig; a false result skips the update
            // and leads to a republish.
            if (semaphore.acquire(semaphoreLimit)) {
                doUpdate(msg);
                return true;
            }
            BalLogUtil.warn("BalReCalConsumer.applyHandle over limit: semaphoreKey={}, current={}, limit={} ",
                    semaphoreKey, semaphore.getCurrentCount(), semaphoreLimit);
        }
        return false;
    }

    private void doUpdate(ReUpdateMsg param) {
        BalLogUtil.info("BalReCalConsumer.doUpdate start");
        try {
            tryUpdate(param, true);
        } catch (Throwable error) {
            // Only deadlocks are retried; any other error propagates unchanged.
            if (!BalLogUtil.isDeadLockError(error)) {
                throw error;
            }
            // The retry passes false, so it skips checkAndBuildBills and reuses the bill ids the
            // first attempt already gathered. clearUpdateInfo runs only once an attempt returns
            // without error, including the early return for an empty bill set.
            BalLogUtil.info("BalReCalConsumer has DeadLock : auto retry", error);
            //重试一次[死锁]
            tryUpdate(param, false);
        }
        //单据表数据已经处理；清除表数据
        BalManager.clearUpdateInfo(param);
    }

    private void tryUpdate(ReUpdateMsg param, boolean isFirstTime) {
        try (TXHandle tx = TX.requiresNew("BalReCalConsumer")) {
            try {
                // The first attempt narrows the message to ids still present in the async-info
                // table. If none remain, the transaction ends with nothing done.
                if (isFirstTime) {
                    checkAndBuildBills(param);
                    if (param.getBillIds().isEmpty()) {
                        BalLogUtil.info("BalReCalConsumer tryUpdate : bills already empty after checkReUpdateBill");
                        return;
                    }
                }
                BalReUpdateParam updateParam = new BalReUpdateParam(param.getBillIds(), null, false);
                updateParam.addReUpdateRules(param.rule);
                updateParam.setOp(param.op);
                updateParam.setSaveLog(true);
                BalManager.doReUpdate(updateParam);
                // Runs inside the same transaction after doReUpdate, with the handle passed in.
                BalManager.checkMsgExists(param, tx);
            } catch (Throwable error) {
                // Any failure rolls back this transaction's work before the error is rethrown to
                // doUpdate.
                tx.markRollback();
                throw error;
            }
        }
    }

    /**
     * 检测消息体的单据ID是否存在
     * 存在补算；否则丢弃
     */
    private void checkAndBuildBills(ReUpdateMsg param) {
        // Selects rows for this rule id, op and the message's ids, on the route the message named.
        String sql = "SELECT FID,FBILLID FROM " + param.rule.getBalanceTB().getOrCreateAsyncInfoTb(param.occDb)
                + " WHERE FRULEID ='" + param.rule.getId() + '\'' + " AND FOP='" + param.op + '\''
                + " AND FID " + QFUtil.getIdsFilter(param.getIds());
        try (DataSet dataSet = DB.queryDataSet("checkAndBuildBills", param.occDb, sql)) {
            RowMeta rowMeta = dataSet.getRowMeta();
            int fbillIdIdx = rowMeta.getFieldIndex("FBILLID");
            int fidIdx = rowMeta.getFieldIndex("FID");
            Set<Object> ids = param.getIds();
            Set<Object> billIds = param.getBillIds();
            //清除数据
            ids.clear();
            billIds.clear();
            for (Row row : dataSet) {
                billIds.add(row.getLong(fbillIdIdx));
                ids.add(row.getLong(fidIdx));
            }
        }
    }

    public BalReCalConsumer() {

    }

    public BalReCalConsumer(Object param) {
        this.msg = param;
    }

    /**
     * 模拟消费线程
     */
    public void run() {
        // Feeds the stored payload through onMessage with a null acker, so nothing is acknowledged
        // or republished.
        BalLogUtil.info("BalReCalConsumer.mockMsg start");
        //添加消息体
        onMessage(this.msg, "", true, null);
    }


}
