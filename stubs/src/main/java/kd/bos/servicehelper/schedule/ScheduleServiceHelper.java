// Stand-in of the platform: only what the balance module calls.
package kd.bos.servicehelper.schedule;

import kd.bos.host.Scheduler;
import kd.bos.schedule.api.TaskInfo;

/**
 * The scheduler's tasks.
 */
public class ScheduleServiceHelper {
    private ScheduleServiceHelper() {
    }

    /**
     * The task with the id, or null when the scheduler does not know it.
     */
    public static TaskInfo queryTask(String taskId) {
        return Scheduler.queryTask(taskId);
    }
}
