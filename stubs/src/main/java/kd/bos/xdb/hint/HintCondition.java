// Stand-in of the platform: only what the balance module calls.
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class HintCondition {

    final String field;
    final String cp;
    final Object value;

    public HintCondition(String field, FilterType cp, Object value) {
        this(field, cp.name(), value);
    }

    public HintCondition(String field, String cp, Object value) {
        this.field = field;
        this.cp = cp;
        this.value = value;
    }

    @Override
    public String toString() {
        return field + " " + cp + " " + value;
    }
}
