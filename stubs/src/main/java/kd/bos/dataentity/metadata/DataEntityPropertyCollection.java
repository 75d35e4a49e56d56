// Stand-in of the platform: only what the balance module calls.
package kd.bos.dataentity.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * The properties of a data entity type, in declaration order.
 */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    private static final long serialVersionUID = 1L;

    /**
     * The simple (plain value) properties; with {@code onlyDbProperty} only those stored in a
     * column, that is with a non-blank alias.
     */
    public List<ISimpleProperty> getSimpleProperties(boolean onlyDbProperty) {
        List<ISimpleProperty> result = new ArrayList<>();
        for (IDataEntityProperty property : this) {
            if (!(property instanceof ISimpleProperty)) {
                continue;
            }
            String alias = property.getAlias();
            if (onlyDbProperty && (alias == null || alias.trim().isEmpty())) {
                continue;
            }
            result.add((ISimpleProperty) property);
        }
        return result;
    }
}
