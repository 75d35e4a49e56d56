// Stand-in of the platform: only what the balance module calls.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The rows of an entry (or of a query result): data entities of one item type.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final transient DynamicObjectType itemType;

    public DynamicObjectCollection(DynamicObjectType itemType) {
        this.itemType = itemType;
    }

    /** A new row with default values, added at the end. */
    public DynamicObject addNew() {
        DynamicObject item = new DynamicObject(itemType);
        add(item);
        return item;
    }
}
