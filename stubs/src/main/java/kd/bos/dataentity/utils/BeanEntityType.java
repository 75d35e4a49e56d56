// Stand-in of the platform: only what the balance module calls.
package kd.bos.dataentity.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;

/**
 * The entity type of a plain Java class (see {@link OrmUtils}).
 */
final class BeanEntityType implements IDataEntityType {

    private final Class<?> beanClass;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private ISimpleProperty primaryKey;

    BeanEntityType(Class<?> beanClass) {
        this.beanClass = beanClass;
        for (Class<?> c = beanClass; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())) {
                    continue;
                }
                BeanProperty property = new BeanProperty(this, field, "F" + field.getName().toUpperCase(Locale.ENGLISH));
                properties.add(property);
                if ("id".equals(field.getName())) {
                    primaryKey = property;
                }
            }
        }
    }

    @Override
    public String getName() {
        return beanClass.getSimpleName();
    }

    @Override
    public String getAlias() {
        OrmUtils.Table table = beanClass.getAnnotation(OrmUtils.Table.class);
        return table == null ? null : table.value();
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(beanClass.getSimpleName());
    }

    @Override
    public IDataEntityType getParent() {
        return null;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    @Override
    public ISimpleProperty getPrimaryKey() {
        return primaryKey;
    }

    @Override
    public Object createInstance() {
        try {
            return beanClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + beanClass.getName(), e);
        }
    }
}
