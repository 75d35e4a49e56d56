// Stand-in of the platform: only what the balance module calls.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * An integer field.
 */
public class IntegerProp extends DynamicProperty implements ISimpleProperty {

    @Override
    public void setValue(Object dataEntity, Object value) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
