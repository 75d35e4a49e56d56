// Stand-in of the platform: only what the balance module calls.
package kd.bos.dataentity.trace;

/**
 * Tracing of calls: a span per traced call (see {@link EntityTraceSpan}).
 */
public final class EntityTracer {

    private EntityTracer() {
    }

    /**
     * The type and method are ignored, and every call gets a new span that records nothing; the
     * platform's tracer files the span under them.
     */
    public static EntityTraceSpan create(String type, String method) {
        return new EntityTraceSpan();
    }
}
