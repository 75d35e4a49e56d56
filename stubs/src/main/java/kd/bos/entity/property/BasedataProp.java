// Stand-in of the platform: only what the balance module calls.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * A field referring to a base data record.
 */
public class BasedataProp extends DynamicProperty implements IComplexProperty {

    @Override
    public IDataEntityType getComplexType() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    /** The number of the referenced base data entity. */
    public String getBaseEntityId() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
