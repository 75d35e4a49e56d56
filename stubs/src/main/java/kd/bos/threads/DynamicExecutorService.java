// Stand-in of the platform: only what the balance module calls.
package kd.bos.threads;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.host.Activity;
import kd.bos.util.ThreadLocals;

/**
 * A named thread pool of the platform: core and max threads, and a bounded queue (0 hands each
 * task straight to a thread). A full pool rejects work with a RejectedExecutionException. Work
 * runs with the request context of the thread that handed it over.
 */
public class DynamicExecutorService {
    private final String name;
    private final ThreadPoolExecutor pool;

    public DynamicExecutorService(String name, int corePoolSize, int maxPoolSize, int queueSize) {
        this.name = name;
        BlockingQueue<Runnable> queue = queueSize > 0 ? new ArrayBlockingQueue<>(queueSize) : new SynchronousQueue<>();
        int max = Math.max(1, Math.max(corePoolSize, maxPoolSize));
        this.pool = new ThreadPoolExecutor(corePoolSize, max, 60L, TimeUnit.SECONDS, queue, new DaemonThreads(name),
            new ThreadPoolExecutor.AbortPolicy());
        this.pool.allowCoreThreadTimeOut(corePoolSize > 0);
    }

    public void execute(Runnable task) {
        RequestContext ctx = RequestContext.get();
        run(() -> {
            RequestContext.set(ctx);
            ThreadLocals.beginRequest();
            try {
                task.run();
            } finally {
                ThreadLocals.endRequest();
                RequestContext.set(null);
            }
        });
    }

    public <T> Future<T> submit(Callable<T> task) {
        RequestContext ctx = RequestContext.get();
        FutureTask<T> future = new FutureTask<>(() -> withContext(ctx, task));
        run(future);
        return future;
    }

    /** Hands the work to the pool, counted as background work until it ends. */
    private void run(Runnable work) {
        Activity.begin();
        try {
            pool.execute(() -> {
                try {
                    work.run();
                } finally {
                    Activity.end();
                }
            });
        } catch (RejectedExecutionException e) {
            Activity.end();
            throw new RejectedExecutionException("pool " + name + " is full", e);
        }
    }

    private static <T> T withContext(RequestContext ctx, Callable<T> task) throws Exception {
        RequestContext.set(ctx);
        ThreadLocals.beginRequest();
        try {
            return task.call();
        } finally {
            ThreadLocals.endRequest();
            RequestContext.set(null);
        }
    }

    private static final class DaemonThreads implements ThreadFactory {
        private final String name;
        private final AtomicInteger count = new AtomicInteger();

        DaemonThreads(String name) {
            this.name = name;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    }
}
