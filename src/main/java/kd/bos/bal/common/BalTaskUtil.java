package kd.bos.bal.common;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bal.business.core.BalConfig;
import kd.bos.bal.servicehelper.BalServiceHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.entity.property.BasedataProp;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.mq.support.partition.PartitionStrategy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 任务工具类：发布检查、拆分任务
 *
 */
public class BalTaskUtil {
	/**
	 * The queue that BalCheckTaskConsumer listens on.
	 */
	public static final String CHECK_TASK_QUEUE = "bal.check_task";

	/**
	 * Delivers each message to its app, by message queue or by the balance service, and records
	 * on each whether it was delivered; a failure is logged, not thrown.
	 */
	public static void publishTasks(List<TaskMsg> msgs) {
		// One publisher serves the whole batch. A failure stops the rest: earlier messages stay
		// marked delivered, and later ones keep their previous flag.
		if (BalConfig.isServiceByMQ()) {
			MessagePublisher pub = null;
			try {
				pub = MQFactory.get().createPartitionPublisher("bal_queue", CHECK_TASK_QUEUE, PartitionStrategy.APP_ID);
				for (TaskMsg msg : msgs) {
					// Partitioned by app id, so all messages of one app go through the same
					// partition.
					pub.publish(msg, msg.getAppId());
					msg.setPubSuccess(true);
				}
			} catch (Throwable e) {
				BalLogUtil.saveError("BalTaskUtil", String.valueOf(msgs), "publishTasks", e);
			} finally {
				if (pub != null) {
					// Closed whether or not publishing failed.
					pub.close();
				}
			}
			return;
		}
		// Here each message is tried on its own, so one failure leaves the others to be sent.
		for (TaskMsg msg : msgs) {
			try {
				Object result = BalServiceHelper.invokeBalService(msg.getAppId(), BalServiceHelper.MOCK_CHECK_TASK_MSG, msg);
				// Only the result "1" counts as delivered.
				msg.setPubSuccess("1".equals(result));
			} catch (Throwable e) {
				BalLogUtil.saveError("BalTaskUtil", String.valueOf(msg), "publishTasks", e);
			}
		}
	}

	/**
	 * Deletes the sub-task rows whose parent task no longer exists.
	 */
	public static void clearHistoryTask(String subTaskEntity) {
		// The parent entity is the base entity of the sub-task's parenttask property.
		String parentEntity = ((BasedataProp) MetadataServiceHelper.getDataEntityType(subTaskEntity)
				.findProperty("parenttask")).getBaseEntityId();
		Set<Long> parentIds = new HashSet<>();
		for (DynamicObject task : QueryServiceHelper.query(parentEntity, "id", null)) {
			parentIds.add(task.getLong("id"));
		}
		List<Long> staleIds = new ArrayList<>();
		for (DynamicObject task : QueryServiceHelper.query(subTaskEntity, "id,parenttask", null)) {
			// A sub-task counts as stale when its parent id is not among the ids of the parent
			// entity.
			if (!parentIds.contains(task.getLong("parenttask"))) {
				staleIds.add(task.getLong("id"));
			}
		}
		if (!staleIds.isEmpty()) {
			DeleteServiceHelper.delete(subTaskEntity, new QFilter("id", "in", staleIds).toArray());
		}
	}

	/**
	 * The physical tables of a table; a table that is not sharded is its own only physical table.
	 */
	public static String[] getXdbs(String table, DBRoute route) {
		// The route is not consulted; the result is always the table alone.
		return new String[] { table };
	}
}
