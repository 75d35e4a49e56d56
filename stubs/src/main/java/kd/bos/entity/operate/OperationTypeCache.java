// Stand-in of the platform: only what the balance module calls.
package kd.bos.entity.operate;

import java.util.Set;

/**
 * The registered operation types.
 */
public class OperationTypeCache {
    /** The types the operation service runs on entity data (see OperationServiceHelper). */
    private static final Set<String> ENTITY_TYPES =
        Set.of("save", "delete", "submit", "audit", "unaudit", "enable", "disable", "none");

    private OperationTypeCache() {
    }

    /**
     * Whether operations of the type act on entity data (and so can drive business rules); the
     * form's own types (new, close, refresh ...) do not.
     */
    public static boolean isEntityOperation(String opType) {
        return opType != null && ENTITY_TYPES.contains(opType);
    }
}
