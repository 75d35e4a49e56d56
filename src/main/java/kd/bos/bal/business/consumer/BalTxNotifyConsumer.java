/*
 * Consumes notification messages by parsing JSON text into a NotifyMsg. It checks in BalConfig
 * whether that kind of message is enabled, then submits a BalTxNotifyTask to the notify thread
 * pool. onMessage acknowledges in its finally block on every path, including parse errors and
 * submission failures, so a bad message is logged instead of being redelivered. mockMsg drives the
 * same path without an acker.
 */
package kd.bos.bal.business.consumer;

import com.alibaba.fastjson.JSON;

import java.util.concurrent.RejectedExecutionException;

import kd.bos.bal.business.core.BalConfig;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.bal.common.BalPoolUtil;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.bos.threads.DynamicExecutorService;

import org.apache.commons.lang3.StringUtils;

/**
 * 结存重算单据处理后通知消息
 */
public class BalTxNotifyConsumer implements MessageConsumer {

    /**
     * 解析MessageConsumer参数为NotifyMsg<br/>
     * NotifyMsg.getDbKey() 不能空<br/>
     * NotifyMsg.getAppId() 不能空<br/>
     */
    private NotifyMsg buildNotifyMsg(Object param) {

        if (param instanceof String) {
            try {
                NotifyMsg notifyMsg = JSON.parseObject((String) param, NotifyMsg.class);

                // isNoneBlank is false when dbKey or appId is null, empty or whitespace. The throw
                // lands in the catch, which saves the error and falls through to return null.
                if (!StringUtils.isNoneBlank(notifyMsg.getDbKey(), notifyMsg.getAppId())) {
                    throw new RuntimeException("MsgInfo parse illegal");
                }

                return notifyMsg;
            } catch (Throwable e) {
                BalLogUtil.saveError("BalTxNotifyConsumer", String.valueOf(param), "buildNotifyMsg", e);
            }
        } else {
            BalLogUtil.info("BalTxNotifyConsumer.buildNotifyMsg illegal param = "
                    + (param == null ? "null" : param.getClass().getName()));
        }

        return null;
    }

    public void mockMsg(String jsonMsg) {
        BalLogUtil.info("BalTxNotifyConsumer.mockMsg start");
        // An empty message id and a null acker mean nothing is acknowledged.
        onMessage(jsonMsg, StringUtils.EMPTY, true, null);
    }

    @Override
    public void onMessage(Object param, String messageId, boolean resend, MessageAcker messageAcker) {
        NotifyMsg notifyMsg = null;
        try {
            BalLogUtil.info("BalTxNotifyConsumer.onMessage start: " + param);

            notifyMsg = buildNotifyMsg(param);

            if (notifyMsg == null) {
                return;
            }

            executeTask(notifyMsg);

            BalLogUtil.info("BalTxNotifyConsumer.onMessage end");
        } catch (Throwable e) {
            BalLogUtil.saveError("BalTxNotifyConsumer", String.valueOf(notifyMsg == null ? "null" : notifyMsg),
                    "onMessage", e);
        } finally {
            // Because this sits in finally, the message is acked even after a parse failure or an
            // exception. A null acker, as from mockMsg, skips the ack.
            if (messageAcker != null) {
                messageAcker.ack(messageId);
            }
        }
    }

    private void executeTask(NotifyMsg notifyMsg) {
        BalConfig balConfig = BalConfig.loadBalConfig(notifyMsg.getBal());
        // 分类型判断是否启用推送、更新
        if (notifyMsg.isPartAsyncMsg()) {
            if (balConfig.getTxMsgSemaphore() <= 0) {
                BalLogUtil.warn("BalTxNotifyConsumer.executeTask TxMsgSemaphore <= 0");
                return;
            }
        } else {
            if (balConfig.getReUpdateMsgSemaphore() <= 0) {
                BalLogUtil.warn("BalTxNotifyConsumer.executeTask ReUpdateMsgSemaphore <= 0");
                return;
            }
        }

        DynamicExecutorService exec = BalPoolUtil.getNotifyExecutor();
        BalTxNotifyTask task = new BalTxNotifyTask(notifyMsg);
        try {
            exec.execute(task);
        } catch (RejectedExecutionException e) {
            // 默认线程池拒绝任务时，改用按锁键获取的线程池执行
            exec = BalPoolUtil.getNotifyExecutor(notifyMsg.getDLockKey(), true);
            exec.execute(task);
        }
    }

}
