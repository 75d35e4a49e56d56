/*
 * Consumes update messages that name a balance table, a database route and a comma-separated list
 * of bal_tx ids. It builds a TxMsg from them and runs BalInnerUtil.handleTxMsg, but only while the
 * BalSemaphore for this account and table admits the thread. A refused message is republished to
 * "bal.tx_update" and the original is still acked. As a Runnable it replays the stored jsonMsg
 * with no acker, so a refused message is only logged.
 */
package kd.bos.bal.business.consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Set;

import kd.bos.bal.business.core.BalConfig;
import kd.bos.bal.business.core.BalInnerUtil;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.context.RequestContext;
import kd.bos.db.DBRoute;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

/**
 * 结存业务处理后消息<br/>
 * 结存重算单据处理后，按单据分表批量推送消息
 */
public class BalTxUpdateConsumer implements MessageConsumer, Runnable {

    /**
     * Set only by the one-argument constructor; it is the input for run().
     */
    private Object jsonMsg;

    /**
     * 解析MessageConsumer参数为 TxMsg<br/>
     * txs 为逗号分隔的 bal_tx id<br/>
     */
    private TxMsg buildTxMsg(Object param) {

        if (param instanceof String) {
            try {
                JSONObject jsonObj = JSON.parseObject((String) param);

                DBRoute db = DBRoute.of(jsonObj.getString("db"));
                // For example, "11,12,11" yields {11, 12}. A blank entry, non-numeric text or a
                // missing "txs" throws, is logged by the catch, and returns null, so the message
                // is acked unprocessed.
                String[] idStrs = jsonObj.getString("txs").split(",");
                Set<Long> allTxs = new HashSet<>(100);

                for (String idStr : idStrs) {
                    allTxs.add(Long.valueOf(idStr));
                }

                BalanceTB bal = BalanceTB.getBalanceTB(jsonObj.getString("bal"));

                return new TxMsg(bal, db, allTxs);
            } catch (Throwable e) {
                BalLogUtil.saveError("BalTxUpdateConsumer", String.valueOf(param), "buildTxMsg", e);
            }
        } else {
            BalLogUtil.info("BalTxUpdateConsumer.collectTxs illegal param = "
                    + (param == null ? "null" : param.getClass().getName()));
        }

        return null;
    }

    public BalTxUpdateConsumer() {

    }

    public BalTxUpdateConsumer(Object jsonMsg) {
        this.jsonMsg = jsonMsg;
    }

    @Override
    public void onMessage(Object param, String messageId, boolean resend, MessageAcker messageAcker) {
        TxMsg txMsg = null;
        // 是否成功处理消息
        boolean applied = false;
        try {
            BalLogUtil.info("BalTxUpdateConsumer.onMessage start: " + param);

            txMsg = buildTxMsg(param);

            if (txMsg == null) {
                return;
            }
            applied = applyHandle(txMsg);
            // 未争取到信号量，需要重新发送
            if (messageAcker != null && !applied) {
                // 还没走到消息确认，手动重投。
                BalMsgUtil.rePublish(param, "bal.tx_update");
            }
            BalLogUtil.info("BalTxUpdateConsumer.onMessage end, applied = " + applied);
        } catch (Throwable e) {
            // 执行逻辑异常
            BalLogUtil.saveError("BalTxUpdateConsumer", "applied = " + applied + ", param = " + param, "onMessage",
                    e);
        } finally {
            if (messageAcker != null) {
                messageAcker.ack(messageId);
            }
        }
    }

    /**
     * 争取信号量
     *
     * @return 是否处理了此消息
     */
    private boolean applyHandle(TxMsg msg) {

        String balName = msg.bal.getName();

        int semaphoreLimit = BalConfig.loadBalConfig(balName).getTxMsgSemaphore();

        // Each account and balance-table pair maps to its own semaphore, so limits apply per
        // tenant and per table.
        String semaphoreKey = RequestContext.getOrCreate().getAccountId() + "_TxMsg_" + balName;

        // close releases this thread's slot whether handling succeeds, throws or is refused. A
        // limit of zero or less makes acquire return false, so such messages are republished.
        try (BalSemaphore semaphore = BalMsgUtil.getOrCreate(semaphoreKey)) {
            if (semaphore.acquire(semaphoreLimit)) {
                tryHandleTxMsg(msg);
                return true;
            } else {
                // 超过处理上限
                BalLogUtil.warn("BalTxUpdateConsumer.applyHandle over limit: semaphoreKey={}, current={}, limit={} ",
                        semaphoreKey, semaphore.getCurrentCount(), semaphoreLimit);
                return false;
            }
        }
    }

    private void tryHandleTxMsg(TxMsg msg) {
        try {
            BalInnerUtil.handleTxMsg(msg);
        } catch (Throwable e) {
            // A deadlock is retried exactly once. A second failure, or any other error, propagates
            // to onMessage, which logs it and acks.
            if (BalLogUtil.isDeadLockError(e)) {
                BalLogUtil.error("BalTxUpdateConsumer has DeadLock : auto retry", e);
                // 重试一次更新
                BalInnerUtil.handleTxMsg(msg);
            } else {
                throw e;
            }
        }
    }

    @Override
    public void run() {
        BalLogUtil.info("BalTxUpdateConsumer.run start");
        // resend is true and the acker is null, so no ack or republish happens.
        onMessage(jsonMsg, "", true, null);
    }

}
