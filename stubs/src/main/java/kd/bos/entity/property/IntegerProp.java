// Stand-in of the platform: only what the balance module calls.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/**
 * An integer field.
 */
public class IntegerProp extends DynamicSimpleProperty {

    public IntegerProp() {
        setPropertyType(int.class);
    }
}
