// Stand-in of the platform: only what the balance module calls.
package kd.bos.dataentity.trace;

/**
 * One traced call: what was called and how long it took.
 */
public class EntityTraceSpan implements AutoCloseable {

    private final String type;
    private final String method;
    private final long startNanos;
    private long endNanos = -1;

    EntityTraceSpan(String type, String method) {
        this.type = type;
        this.method = method;
        this.startNanos = System.nanoTime();
    }

    @Override
    public void close() {
        if (endNanos < 0) {
            endNanos = System.nanoTime();
        }
    }
}
