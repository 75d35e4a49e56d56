// Stand-in of the platform: only what the balance module calls.
package kd.bos.host;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.util.ThreadLocals;

/**
 * The scheduler of the stand-in: runs the schedules the apps' configuration lists ("schedules":
 * id, task class, params) when asked, the way the scheduler runs them when they fall due.
 */
public final class Scheduler {
    /** The tasks started so far, by task id. */
    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();

    private Scheduler() {
    }

    /**
     * The task with the id, or null when the scheduler never started it.
     */
    public static TaskInfo queryTask(String taskId) {
        return taskId == null ? null : TASKS.get(taskId);
    }

    /**
     * Runs the schedule's task once in the calling thread, with the schedule's parameters
     * overlaid by the given ones (may be null): a new task object with a new task id, executed
     * with the caller's request context.
     */
    static void run(String scheduleId, Map<String, Object> params) {
        JSONObject schedule = AppConfig.entry("schedules", "id", scheduleId);
        if (schedule == null) {
            throw new IllegalArgumentException("no app lists the schedule " + scheduleId);
        }
        Map<String, Object> all = new HashMap<>();
        JSONObject configured = schedule.getJSONObject("params");
        if (configured != null) {
            all.putAll(configured);
        }
        if (params != null) {
            all.putAll(params);
        }
        AbstractTask task = (AbstractTask) AppConfig.newInstance(schedule.getString("task"));
        String taskId = String.valueOf(DB.genGlobalLongId());
        TaskInfo info = new TaskInfo();
        info.setScheduleId(scheduleId);
        TASKS.put(taskId, info);
        try {
            Field field = AbstractTask.class.getDeclaredField("taskId");
            field.setAccessible(true);
            field.set(task, taskId);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot set the task id of schedule " + scheduleId, e);
        }
        ThreadLocals.beginRequest();
        try {
            task.execute(RequestContext.get(), all);
        } finally {
            ThreadLocals.endRequest();
        }
    }
}
