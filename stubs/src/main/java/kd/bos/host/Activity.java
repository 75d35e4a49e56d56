// Stand-in of the platform: only what the balance module calls.
package kd.bos.host;

/**
 * Counts the background work in flight (queued messages and pool tasks), so that a caller can
 * wait until the stand-in is idle. The queues and thread pools of the stand-in report here.
 */
public final class Activity {
    private static final Object LOCK = new Object();
    private static int inFlight;

    private Activity() {
    }

    /** One more piece of background work was handed over. */
    public static void begin() {
        synchronized (LOCK) {
            inFlight++;
        }
    }

    /** One piece of background work has finished (or was refused). */
    public static void end() {
        synchronized (LOCK) {
            inFlight--;
            if (inFlight <= 0) {
                LOCK.notifyAll();
            }
        }
    }

    /**
     * Waits until no background work is in flight; false when the time ran out first.
     */
    static boolean awaitIdle(long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (LOCK) {
            while (inFlight > 0) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                LOCK.wait(left);
            }
            return true;
        }
    }
}
