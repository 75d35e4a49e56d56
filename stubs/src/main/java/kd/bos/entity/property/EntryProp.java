// Stand-in of the platform: only what the balance module calls.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * An entry (the rows of a bill) of an entity; its rows are of the entry's item type.
 */
public class EntryProp extends DynamicProperty implements DynamicObjectType.ItemTyped {

    private final DynamicObjectType itemType;

    public EntryProp(DynamicObjectType itemType) {
        this.itemType = itemType;
        setPropertyType(DynamicObjectCollection.class);
    }

    @Override
    public DynamicObjectType getItemType() {
        return itemType;
    }
}
