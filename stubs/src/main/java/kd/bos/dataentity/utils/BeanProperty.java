// Stand-in of the platform: only what the balance module calls.
package kd.bos.dataentity.utils;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.sql.Clob;
import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;

/**
 * A field of a plain Java class stored by the ORM.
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

    /** The field's type; String for locale texts, which are read from a text column. */
    @Override
    public Class<?> getPropertyType() {
        return ILocaleString.class.isAssignableFrom(field.getType()) ? String.class : field.getType();
    }

    @Override
    public String getTableGroup() {
        return null;
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        try {
            field.set(dataEntity, convert(field.getType(), value));
        } catch (ReflectiveOperationException | java.sql.SQLException e) {
            throw new IllegalStateException("cannot set " + field, e);
        }
    }

    private static Object convert(Class<?> type, Object value) throws java.sql.SQLException {
        if (value instanceof Clob) {
            value = ((Clob) value).getSubString(1, (int) ((Clob) value).length());
        }
        if (value == null) {
            return type.isPrimitive() ? (type == boolean.class ? Boolean.FALSE : convert(type, 0)) : null;
        }
        if (type.isInstance(value)) {
            return value;
        }
        if (ILocaleString.class.isAssignableFrom(type)) {
            return new LocaleString(value.toString());
        }
        if (type == String.class) {
            return value.toString();
        }
        if (type == long.class || type == Long.class) {
            return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
        }
        if (type == int.class || type == Integer.class) {
            return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
        }
        if (type == boolean.class || type == Boolean.class) {
            String s = value.toString().trim();
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(value.toString());
        }
        if (type == Date.class && value instanceof Date) {
            return value;
        }
        return value;
    }
}
