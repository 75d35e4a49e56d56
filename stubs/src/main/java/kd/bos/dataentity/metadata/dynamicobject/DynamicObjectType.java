// Stand-in of the platform: only what the balance module calls.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;

/**
 * The type of a {@link DynamicObject}: the entity it describes and its properties.
 */
public class DynamicObjectType implements IDataEntityType {

    @Override
    public String getName() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    @Override
    public String getAlias() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    @Override
    public LocaleString getDisplayName() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    @Override
    public IDataEntityType getParent() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    @Override
    public ISimpleProperty getPrimaryKey() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    @Override
    public Object createInstance() {
        return new DynamicObject(this);
    }

    public DynamicProperty getProperty(String name) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    public IDataEntityProperty findProperty(String name) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
