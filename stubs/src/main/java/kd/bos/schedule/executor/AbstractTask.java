// Stand-in of the platform: only what the balance module calls.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/**
 * A scheduled job; the scheduler runs execute with the job's parameters.
 */
public abstract class AbstractTask {

    /**
     * The id of the task the scheduler is running.
     */
    protected String taskId;

    public abstract void execute(RequestContext ctx, Map<String, Object> params) throws KDException;
}
