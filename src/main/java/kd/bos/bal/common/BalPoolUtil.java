package kd.bos.bal.common;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import kd.bos.threads.DynamicExecutorService;

/**
 * 余额线程池工具类：各池有界，池满时提交抛出RejectedExecutionException
 *
 */
public class BalPoolUtil {
	/**
	 * One pool per name, created on first use and kept for the life of the class.
	 */
	private static final Map<String, DynamicExecutorService> POOLS = new ConcurrentHashMap<>(8);

	private static final String NOTIFY = "bal-notify";
	private static final String UPDATE = "bal-update";
	private static final String CHECK = "bal-check";
	private static final String OTHER = "bal-other";

	public static DynamicExecutorService getNotifyExecutor() {
		return getPool(NOTIFY, 4, 4, 256, true);
	}

	/**
	 * A pool of its own for the key, used when the default notify pool is full.
	 */
	public static DynamicExecutorService getNotifyExecutor(String key, boolean create) {
		// One thread and a queue of 1024, so a single key cannot take more than one thread.
		return getPool(NOTIFY + "-" + key, 1, 1, 1024, create);
	}

	public static DynamicExecutorService getUpdateExecutor() {
		return getPool(UPDATE, 8, 8, 512, true);
	}

	public static DynamicExecutorService getUpdateExecutor(String type, int core, int max, int queue, boolean create) {
		// The sizes count only when the pool is first created; a later call with other sizes gets
		// the existing pool.
		return getPool(UPDATE + "-" + type, core, max, queue, create);
	}

	public static DynamicExecutorService getCheckExecutor() {
		return getPool(CHECK, 2, 2, 64, true);
	}

	/**
	 * Tasks on the other pool may submit and wait for further tasks there, so it queues nothing
	 * and grows a thread for each task instead.
	 */
	public static <T> Future<T> submitByOtherExecutor(Callable<T> task) {
		return getPool(OTHER, 0, Integer.MAX_VALUE, 0, true).submit(task);
	}

	public static void executeByOtherExecutor(Runnable task) {
		getPool(OTHER, 0, Integer.MAX_VALUE, 0, true).execute(task);
	}

	private static DynamicExecutorService getPool(String name, int core, int max, int queue, boolean create) {
		DynamicExecutorService pool = POOLS.get(name);
		// With create false this returns null while no pool of that name exists.
		if (pool != null || !create) {
			return pool;
		}
		// computeIfAbsent makes concurrent first callers share one pool. The plain get above skips
		// it once the pool exists.
		return POOLS.computeIfAbsent(name, k -> new DynamicExecutorService(k, core, max, queue));
	}
}
