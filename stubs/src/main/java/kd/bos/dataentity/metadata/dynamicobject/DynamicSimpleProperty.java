// Stand-in of the platform: only what the balance module calls.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.ISimpleProperty;

/**
 * A property holding a plain value (text, number, boolean, date); values are kept in its type.
 */
public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {

    public DynamicSimpleProperty() {
    }

    public DynamicSimpleProperty(String name, Class<?> type) {
        setName(name);
        setPropertyType(type);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(getName(), value);
    }

    /** The value converted to the property's type (numbers, booleans '1'/'0', dates, texts). */
    public Object convert(Object value) {
        return convert(getPropertyType(), value);
    }

    private static Object convert(Class<?> type, Object value) {
        if (type != null && type.isPrimitive()) {
            type = type == long.class ? Long.class : type == int.class ? Integer.class
                    : type == boolean.class ? Boolean.class : type;
        }
        if (value == null || type == null || type.isInstance(value)) {
            return value;
        }
        if (type == String.class) {
            if (value instanceof ILocaleString) {
                return ((ILocaleString) value).getLocaleValue();
            }
            return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
        }
        String text = value instanceof String ? ((String) value).trim() : null;
        if (type == Long.class) {
            if (text != null) {
                return text.isEmpty() ? null : Long.valueOf(text);
            }
            return value instanceof Number ? ((Number) value).longValue() : value;
        }
        if (type == Integer.class) {
            if (text != null) {
                return text.isEmpty() ? null : Integer.valueOf(text);
            }
            return value instanceof Number ? ((Number) value).intValue() : value;
        }
        if (type == BigDecimal.class) {
            if (text != null) {
                return text.isEmpty() ? null : new BigDecimal(text);
            }
            return value instanceof Number ? new BigDecimal(value.toString()) : value;
        }
        if (type == Boolean.class) {
            if (text != null) {
                return "1".equals(text) || "true".equalsIgnoreCase(text);
            }
            return value instanceof Number ? ((Number) value).intValue() != 0 : value;
        }
        return value;
    }
}
