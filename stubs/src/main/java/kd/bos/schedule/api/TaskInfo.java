// Stand-in of the platform: only what the balance module calls.
package kd.bos.schedule.api;

import java.io.Serializable;

/**
 * A task run by the scheduler, with the schedule that started it.
 */
public class TaskInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String scheduleId;

    public String getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(String scheduleId) {
        this.scheduleId = scheduleId;
    }
}
