// Stand-in of the platform: only what the balance module calls.
package kd.bos.dataentity.trace;

/**
 * In-process tracing: a span per traced call.
 */
public final class EntityTracer {

    private EntityTracer() {
    }

    public static EntityTraceSpan create(String type, String method) {
        return new EntityTraceSpan(type, method);
    }
}
