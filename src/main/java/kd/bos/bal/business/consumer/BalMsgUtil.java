/*
 * Shared helpers for the balance consumers: a process-local map of BalSemaphore objects keyed by
 * name, and a republisher that puts a JSON message back on the bal_queue region with a retry
 * counter.
 */
package kd.bos.bal.business.consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bal.common.BalLogUtil;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.support.partition.PartitionStrategy;

class BalMsgUtil {

    /**
     * 信号量管理器(本地)
     */
    private static final Map<String, BalSemaphore> SEMAPHORES = new ConcurrentHashMap<>();

    /**
     * 获取信号量管理器
     *
     * @param key 信号量键
     * @return 获取信号量管理器
     */
    static BalSemaphore getOrCreate(String key) {
        // Read without a lock first; the concurrent map keeps that read safe beside an insert.
        BalSemaphore semaphore = SEMAPHORES.get(key);
        if (semaphore == null) {
            synchronized (SEMAPHORES) {
                // computeIfAbsent under the lock returns any instance another thread inserted
                // between the unlocked read and here, so each key maps to one semaphore for the
                // life of the process. Nothing in this class removes entries.
                semaphore = SEMAPHORES.computeIfAbsent(key, k -> new BalSemaphore());
            }
        }
        return semaphore;
    }

    /**
     * 重新发送消息
     *
     * @param param     消息内容
     * @param queueName 队列名称
     */
    static void rePublish(Object param, String queueName) {
        // The param must be a JSON string; any other type fails the cast.
        JSONObject json = JSON.parseObject((String) param);

        Integer jsonTime = json.getInteger("times");
        int times = jsonTime == null ? 0 : jsonTime;

        // Caps retries. A missing counter reads as 0 and is sent as 1, a counter of 3 is sent as
        // 4, and 4 or more, or a negative value, is dropped, so one message is republished at most
        // four times.
        if (times > 3 || times < 0) {
            return;
        }
        BalLogUtil.info("BalMsgUtil.rePublish start : queueName={},time={},param={}", queueName, times, param);
        String appId = json.getString("appid");
        json.put("times", ++times);
        MessagePublisher publisher = null;
        try {
            // Partitioned by app id, with the message's appid field as the key. The publisher is
            // closed even if publish throws.
            publisher = MQFactory.get().createPartitionPublisher("bal_queue", queueName, PartitionStrategy.APP_ID);
            publisher.publish(json.toJSONString(), appId);
        } finally {
            if (publisher != null) {
                publisher.close();
            }
        }
    }
}
