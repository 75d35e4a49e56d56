// Stand-in of the platform: only what the balance module calls.
package kd.bos.servicehelper.schedule;

import kd.bos.schedule.api.TaskInfo;

/**
 * The scheduler's tasks.
 */
public class ScheduleServiceHelper {

    private ScheduleServiceHelper() {
    }

    public static TaskInfo queryTask(String taskId) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
