// Stand-in of the platform: only what the balance module calls.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * A property of a {@link DynamicObjectType}.
 */
public class DynamicProperty implements IDataEntityProperty {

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
    public Class<?> getPropertyType() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    @Override
    public String getTableGroup() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
