// Stand-in of the platform: only what the balance module calls.
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Turns a filter condition over an entity's fields into a query filter.
 */
public class FilterBuilder {

    private final MainEntityType entityType;
    private final FilterCondition filterCondition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition filterCondition) {
        this.entityType = entityType;
        this.filterCondition = filterCondition;
    }

    public void buildFilter() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
