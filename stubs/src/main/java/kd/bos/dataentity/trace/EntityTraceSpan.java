// Stand-in of the platform: only what the balance module calls.
package kd.bos.dataentity.trace;

/**
 * One traced call. The stand-in keeps no traces: closing a span does nothing.
 */
public class EntityTraceSpan implements AutoCloseable {

    EntityTraceSpan() {
    }

    @Override
    public void close() {
    }
}
