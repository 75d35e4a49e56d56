/*
 * Receives task messages from the queue and passes each TaskMsg to the manager for its task group:
 * repair, record split, sparse-data split or per-record split. Other payload types and unknown
 * groups are ignored. The message is acknowledged in finally whether dispatch succeeds, throws or
 * is skipped, so a failing task is not redelivered through this consumer.
 */
package kd.bos.bal.business.consumer;

import kd.bos.bal.business.archive.BalPerRecordSplitManager;
import kd.bos.bal.business.archive.BalRecordSplitManager;
import kd.bos.bal.business.archive.BalSpDataSplitManager;
import kd.bos.bal.business.repair.BalRepairManager;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.bal.common.TaskMsg;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

/**
 * 按任务分组将任务消息分发给对应的任务管理器
 */
public class BalCheckTaskConsumer implements MessageConsumer, Runnable {

    /**
     * Used only by run; the queue path hands its message straight to onMessage.
     */
    private Object taskMsg;

    @Override
    public void onMessage(Object param, String messageId, boolean resend, MessageAcker acker) {
        try {
            if (!(param instanceof TaskMsg)) {
                return;
            }
            TaskMsg msg = (TaskMsg) param;
            switch (msg.getTaskGroup()) {
                case TaskMsg.GROUP_REPAIR:
                    BalRepairManager.consumerTask(msg);
                    break;
                case TaskMsg.GROUP_RECORD_SPLIT:
                    BalRecordSplitManager.consumerTask(msg);
                    break;
                case TaskMsg.GROUP_SPDATA_SPLIT:
                    BalSpDataSplitManager.consumerTask(msg);
                    break;
                case TaskMsg.GROUP_PER_RECORD_SPLIT:
                    BalPerRecordSplitManager.consumerTask(msg);
                    break;
                //其他任务类型[扩展]
                default:
                    break;
            }
        }finally {
            if (acker != null) {
                acker.ack(messageId);
            }
        }

    }

    public BalCheckTaskConsumer() {

    }

    public BalCheckTaskConsumer(Object param) {
        this.taskMsg = param;
    }

    /**
     * 模拟消费线程
     */
    public void run() {
        BalLogUtil.info("BalCheckTaskConsumer.mockMsg start");

        // With a null acker, the finally block sends no acknowledgement for this simulated run.
        onMessage(this.taskMsg, "", true, null);
    }

}
