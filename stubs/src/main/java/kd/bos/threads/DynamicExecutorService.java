// Stand-in of the platform: only what the balance module calls.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * A named thread pool of the platform: core and max threads, and a bounded queue. A full pool
 * rejects work with a RejectedExecutionException.
 */
public class DynamicExecutorService {
    private final String name;
    private final int corePoolSize;
    private final int maxPoolSize;
    private final int queueSize;

    public DynamicExecutorService(String name, int corePoolSize, int maxPoolSize, int queueSize) {
        this.name = name;
        this.corePoolSize = corePoolSize;
        this.maxPoolSize = maxPoolSize;
        this.queueSize = queueSize;
    }

    public void execute(Runnable task) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    public <T> Future<T> submit(Callable<T> task) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
