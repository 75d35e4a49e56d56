// Stand-in of the platform: only what the balance module calls.
package kd.bos.entity.operate;

/**
 * The registered operation types.
 */
public class OperationTypeCache {

    private OperationTypeCache() {
    }

    /**
     * Whether operations of the type act on entity data (and so can drive business rules).
     */
    public static boolean isEntityOperation(String opType) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
