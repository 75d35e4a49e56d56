// Stand-in of the platform: only what the balance module calls.
package kd.bos.entity;

import java.util.List;
import java.util.Map;

/**
 * Helpers over entity types.
 */
public final class EntityTypeUtil {

    private EntityTypeUtil() {
    }

    /** The columns a filter grid offers for the entity of the parameter. */
    public static List<Map<String, Object>> createFilterColumns(GetFilterFieldsParameter parameter) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
