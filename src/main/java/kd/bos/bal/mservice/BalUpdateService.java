/*
 * Hands balance work to thread pools and reports a status code. mockReUpdateMsg and mockTxMsg
 * build a consumer and pass it to mockMsg, which tries the shared update executor first and, on
 * rejection, a dedicated pool keyed by task type. mockCheckTaskMsg uses only the check executor.
 * doExecutor turns a RejectedExecutionException into false, which callers map to "2". Accepted
 * tasks map to "1" and any other throwable to "3". mockNotifyMsg passes a message straight to a
 * notify consumer, and mockTest reports node health, optionally chaining to the next node by RPC.
 */
package kd.bos.bal.mservice;

import java.util.concurrent.RejectedExecutionException;

import kd.bos.bal.business.consumer.BalCheckTaskConsumer;
import kd.bos.bal.business.consumer.BalReCalConsumer;
import kd.bos.bal.business.consumer.BalTxNotifyConsumer;
import kd.bos.bal.business.consumer.BalTxUpdateConsumer;
import kd.bos.bal.common.BalLogUtil;
import kd.bos.bal.common.BalPoolUtil;
import kd.bos.bal.common.TaskMsg;
import kd.bos.bal.servicehelper.BalServiceHelper;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.instance.Instance;
import kd.bos.threads.DynamicExecutorService;
import kd.bos.trace.util.TraceIdUtil;

import org.apache.commons.lang3.StringUtils;

/***
 * 提供消息投递能力
 */
public class BalUpdateService {

    public BalUpdateService() {
        BalLogUtil.info("BalUpdateService init");
    }

    /***
     * 用来检测服务是否正常，并支持级联检测下一个服务节点
     *
     * @param appId 指定下一服务节点，可以为空
     * @return 当前检测结果
     */
    public String mockTest(String appId) {
        BalLogUtil.info("BalUpdateService.mockTest start");
        String currentMsg = ResManager.loadKDString("服务节点{0}，运行成功",
                "BalUpdateService_0", "bos-biz-balance",
                Instance.getInstanceId());
        String nextMsg;
        // A blank appId ends the check at this node and returns only its own message.
        if (StringUtils.isNotBlank(appId)) {
            nextMsg = "";
            try {
                // A failed RPC does not fail the check; the combined message carries the current
                // trace id instead, and the exception is logged.
                nextMsg = (String) BalServiceHelper.invokeBalServiceByRpc(appId, "mockTest", "");
            } catch (Exception ex) {
                String traceId = TraceIdUtil.getCurrentTraceIdString();
                nextMsg = ResManager.loadKDString("下一服务节点调用有异常，查看TraceId = {0}",
                        "BalUpdateService_1", "bos-biz-balance",
                        traceId);
                BalLogUtil.error("BalUpdateService.mockTest error ", ex);
            }
            return ResManager.loadKDString("检测结束：{0}，{1}。", "BalUpdateService_2",
                    "bos-biz-balance", currentMsg, nextMsg);
        } else {
            return currentMsg;
        }
    }

    /***
     * 执行规则
     *
     * @param bal     余额模型
     * @param rule 规则ID
     * @return "3"：执行异常，"2"：当前线程池满，"1"：分发成功
     */
    public String mockReUpdateMsg(String bal, String rule) {
        String taskType = "ReCal_" + bal;
        // For example, bal "B1" gives the fallback pool type "ReCal_B1" with a limit of 6 and a
        // queue of 64.
        return mockMsg(taskType, 6, 64,
                new BalReCalConsumer(rule));
    }

    /***
     * 模拟上游投递
     *
     * @param message 发布的消息
     */
    public void mockNotifyMsg(String message) {
        BalTxNotifyConsumer consumer = new BalTxNotifyConsumer();
        // No executor or status code is involved on this path.
        consumer.mockMsg(message);
    }

    /***
     * 刷新风险交易
     *
     * @param bal     余额模型
     * @param message 发布的消息
     * @return "3"：执行异常，"2"：当前线程池满，"1"：分发成功
     */
    public String mockTxMsg(String bal, String message) {
        String taskType = "Tx_" + bal;
        // Uses the same thread limit as the recalculation path but a queue of 128, under the pool
        // type "Tx_" plus the model.
        return mockMsg(taskType, 6, 128,
                new BalTxUpdateConsumer(message));
    }

    /***
     * 分发检查任务
     *
     * @return "3"：执行异常，"2"：当前线程池满，"1"：分发成功
     */
    public String mockCheckTaskMsg(TaskMsg taskMsg) {
        try {
            DynamicExecutorService exec = BalPoolUtil.getCheckExecutor();
            boolean success = doExecutor(exec, new BalCheckTaskConsumer(taskMsg));
            // 1、检查任务分发成功，2、检测队列满
            return success ? "1" : "2";
        } catch (Throwable t) {
            // The task message is saved with the error so the failed dispatch can be identified.
            BalLogUtil.saveError("BalUpdateService", taskMsg.toString(), "mockCheckTaskMsg", t);
            // 3、服务异常
            return "3";
        }
    }

    /***
     * 发送消息
     *
     * @param taskType   发布类型，用于调用发布线程池
     * @param taskLimit  发布线程池的限制
     * @param queueSize  发布线程池的队列
     * @param task 发布的消息
     * @return "3"：执行异常，"2"：当前线程池满，"1"：分发成功
     */
    private String mockMsg(String taskType, int taskLimit, int queueSize, Runnable task) {
        DynamicExecutorService exec;
        boolean success;
        try {
            // 首先使用默认的发布线程池
            exec = BalPoolUtil.getUpdateExecutor();
            success = doExecutor(exec, task);
            // 2、如果执行结果为线程池满，则使用按任务类型创建的专用线程池
            if (!success) {
                // The dedicated pool is tried only after the shared one rejects. For example, if
                // both reject a "Tx_B1" task, the result is "2"; if the second accepts it, the
                // result is "1".
                exec = BalPoolUtil.getUpdateExecutor(taskType, taskLimit, taskLimit, queueSize, true);
                success = doExecutor(exec, task);
            }
        } catch (Throwable t) {
            BalLogUtil.saveError("BalUpdateService", "taskType=" + taskType, "mockMsg", t);
            // 3、服务异常
            return "3";
        }
        // 1、任务分发成功，2、队列满
        return success ? "1" : "2";
    }

    /***
     * 记录线程池的执行结果
     *
     * @param exec 发布线程池
     * @param task 发布的消息
     * @return 是否分发成功
     */
    private boolean doExecutor(DynamicExecutorService exec, Runnable task) {
        try {
            exec.execute(task);
        } catch (RejectedExecutionException e) {
            return false;
        }
        return true;
    }
}
