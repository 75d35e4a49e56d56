// Stand-in of the platform: only what the balance module calls.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * A pick list is about to open from the filter panel of a list.
 */
public class BeforeFilterF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final String refEntityId;
    private final List<QFilter> customQFilters = new ArrayList<>();
    private final Map<String, Object> customParams = new HashMap<>();

    public BeforeFilterF7SelectEvent(Object source, String refEntityId) {
        super(source);
        this.refEntityId = refEntityId;
    }

    public String getRefEntityId() {
        return refEntityId;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }
}
