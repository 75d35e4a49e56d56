// Stand-in of the platform: only what the balance module calls.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;

/**
 * The filter columns of entity types.
 */
public final class EntityTypeUtil {

    private EntityTypeUtil() {
    }

    /**
     * The columns a filter grid offers for the entity of the parameter: one map per field with
     * "fieldName", "caption" and "type" (the value class, or the referenced entity for a
     * reference); fields without a column only when the parameter asks for them.
     */
    public static List<Map<String, Object>> createFilterColumns(GetFilterFieldsParameter parameter) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (IDataEntityProperty property : parameter.getEntityType().getAllFields().values()) {
            boolean stored = property.getAlias() != null && !property.getAlias().trim().isEmpty();
            if (!stored && !parameter.isNeedAliasEmptyFieldProp()) {
                continue;
            }
            Map<String, Object> column = new HashMap<>(4);
            column.put("fieldName", property.getName());
            column.put("caption", property.getDisplayName() == null ? property.getName()
                    : property.getDisplayName().getLocaleValue());
            column.put("type", property instanceof BasedataProp
                    ? ((BasedataProp) property).getBaseEntityId()
                    : property.getPropertyType().getSimpleName());
            columns.add(column);
        }
        return columns;
    }
}
