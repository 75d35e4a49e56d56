// Stand-in of the platform: only what the balance module calls.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * An entry (the rows of a bill) of an entity.
 */
public class EntryProp extends DynamicProperty {
}
