// Stand-in of the platform: only what the balance module calls.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A filter condition on entity properties: {@code property cp value}, with further conditions
 * joined to it by AND or OR in the order they were added.
 */
public class QFilter {

    /** A condition joined to the one before it. */
    public static final class Nest {

        private final String op;
        private final QFilter filter;

        Nest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        /** "AND" or "OR". */
        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    private final String property;
    private final String cp;
    private final Object value;
    private final boolean expressValue;
    private final List<Nest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, false);
    }

    private QFilter(String property, String cp, Object value, boolean expressValue) {
        this.property = property;
        this.cp = cp;
        this.value = value;
        this.expressValue = expressValue;
    }

    /** A condition whose value is an SQL expression written as is (for example a sub-query). */
    public static QFilter sqlExpress(String property, String cp, String sqlExpress) {
        return new QFilter(property, cp, sqlExpress, true);
    }

    public QFilter and(QFilter filter) {
        nests.add(new Nest("AND", filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(String property, String cp, Object value) {
        nests.add(new Nest("OR", new QFilter(property, cp, value)));
        return this;
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value, expressValue);
        for (Nest nest : nests) {
            copy.nests.add(new Nest(nest.op, nest.filter == null ? null : nest.filter.copy()));
        }
        return copy;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public boolean isExpressValue() {
        return expressValue;
    }

    public List<Nest> getNests() {
        return Collections.unmodifiableList(nests);
    }
}
