/*
 * Counts the distinct threads currently inside a guarded section. acquire registers the calling
 * thread in threadFlags and increments counter once per thread. close, run through
 * try-with-resources, removes that thread's flag and decrements counter. A thread that is refused
 * stays counted until it closes.
 */
package kd.bos.bal.business.consumer;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 信号量(线程并发保护）
 */
class BalSemaphore implements AutoCloseable {

    private final AtomicInteger counter;
    private final ConcurrentHashMap<Long, Boolean> threadFlags = new ConcurrentHashMap<>();

    public BalSemaphore() {
        this.counter = new AtomicInteger(0);
    }

    /**
     * 尝试获取信号量。线程走到此方法，先判断是否已经计数counter，已经计数则不用再count了，未计则计数。
     *
     * @param limits 信号量限制
     * @return 未超限返回true，超限返回false
     */
    public boolean acquire(int limits) {
        // if limits <= 0, disable update
        if (limits <= 0) {
            return false;
        }

        // put returns null only on a thread's first registration, so re-entry counts once. For
        // example, with a limit of 2, a third new thread raises counter to 3 and gets false.
        if (threadFlags.put(Thread.currentThread().getId(), Boolean.TRUE) == null) {
            return counter.incrementAndGet() <= limits;
        }

        return true;
    }

    public int getCurrentCount() {
        return counter.get();
    }

    @Override
    public void close() {
        // Decrements only when this thread holds a flag. Closing without a counted acquire, such
        // as when limits <= 0, leaves counter unchanged.
        if (null != threadFlags.remove(Thread.currentThread().getId())) {
            counter.decrementAndGet();
        }
    }

}
