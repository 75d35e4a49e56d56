// Stand-in of the platform: only what the balance module calls.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

/**
 * A field referring to a record of another entity: its column holds the referenced primary key,
 * its value is the referenced data entity.
 */
public class BasedataProp extends DynamicProperty implements IComplexProperty {

    private String baseEntityId;

    public BasedataProp() {
        setPropertyType(DynamicObject.class);
    }

    @Override
    public IDataEntityType getComplexType() {
        return EntityMetadataCache.getDataEntityType(baseEntityId);
    }

    /** The number of the referenced entity. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
