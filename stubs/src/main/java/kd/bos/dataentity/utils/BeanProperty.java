// Stand-in of the platform: only what the balance module calls.
package kd.bos.dataentity.utils;

import java.lang.reflect.Field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;

/**
 * A field of a plain Java class stored by the ORM; such fields hold texts, read from text columns.
 */
final class BeanProperty implements ISimpleProperty {

    private final IDataEntityType parent;
    private final Field field;
    private final String alias;

    BeanProperty(IDataEntityType parent, Field field, String alias) {
        this.parent = parent;
        this.field = field;
        this.alias = alias;
        field.setAccessible(true);
    }

    @Override
    public String getName() {
        return field.getName();
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(field.getName());
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    @Override
    public Class<?> getPropertyType() {
        return field.getType();
    }

    @Override
    public String getTableGroup() {
        return null;
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        try {
            field.set(dataEntity, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot set " + field, e);
        }
    }
}
