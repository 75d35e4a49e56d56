// Stand-in of the platform: only what the balance module calls.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/**
 * A data entity: values by property name. References are {@link DynamicObject}s, entries are
 * {@link DynamicObjectCollection}s.
 */
public class DynamicObject {

    private final DynamicObjectType dataEntityType;
    private final Map<String, Object> values = new HashMap<>();

    /** A new data entity of the type, with the default values of its properties. */
    public DynamicObject(DynamicObjectType dataEntityType) {
        this.dataEntityType = dataEntityType;
        for (IDataEntityProperty property : dataEntityType.getProperties()) {
            Object value = ((DynamicProperty) property).getDefaultValue();
            if (value != null) {
                values.put(property.getName(), value);
            }
        }
    }

    public DynamicObjectType getDataEntityType() {
        return dataEntityType;
    }

    public DynamicObjectType getDynamicObjectType() {
        return dataEntityType;
    }

    public Object getPkValue() {
        ISimpleProperty pk = dataEntityType.getPrimaryKey();
        if (pk == null) {
            return dataEntityType.getProperty("id") == null ? null : get("id");
        }
        return values.get(pk.getName());
    }

    /**
     * The value of a property; a path such as {@code parenttask.bal.id} goes through the
     * referenced data entities (null when one on the way is empty).
     */
    public Object get(String name) {
        DynamicProperty property = dataEntityType.getProperty(name);
        if (property != null) {
            return valueOf(property);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object ref = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (ref == null) {
                return null;
            }
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).get(rest);
            }
            if ("id".equals(rest)) {
                return ref;
            }
        }
        throw new IllegalArgumentException("Entity " + dataEntityType.getName() + " has no property " + name);
    }

    private Object valueOf(DynamicProperty property) {
        Object value = values.get(property.getName());
        if (value == null && property instanceof DynamicObjectType.ItemTyped) {
            value = new DynamicObjectCollection(((DynamicObjectType.ItemTyped) property).getItemType());
            values.put(property.getName(), value);
        }
        return value;
    }

    /**
     * Sets a property. A reference may be set by the referenced primary key: it becomes a data
     * entity of the referenced type holding that key.
     */
    public void set(String name, Object value) {
        DynamicProperty property = dataEntityType.getProperty(name);
        if (property == null) {
            throw new IllegalArgumentException("Entity " + dataEntityType.getName() + " has no property " + name);
        }
        if (property instanceof DynamicSimpleProperty) {
            value = ((DynamicSimpleProperty) property).convert(value);
        } else if (property instanceof IComplexProperty && value != null && !(value instanceof DynamicObject)) {
            value = refByPk((IComplexProperty) property, value);
        }
        values.put(property.getName(), value);
    }

    private static Object refByPk(IComplexProperty property, Object pk) {
        if (pk instanceof String && ((String) pk).trim().isEmpty()
                || pk instanceof Number && ((Number) pk).longValue() == 0L) {
            return null;
        }
        DynamicObjectType refType = (DynamicObjectType) property.getComplexType();
        DynamicObject ref = new DynamicObject(refType);
        ref.set(refType.getPrimaryKey().getName(), pk);
        return ref;
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null || value instanceof String) {
            return (String) value;
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            return s.isEmpty() ? 0L : Long.parseLong(s);
        }
        throw new ClassCastException(name + " is not a number: " + value.getClass().getName());
    }

    public int getInt(String name) {
        Object value = get(name);
        if (value == null) {
            return 0;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            return s.isEmpty() ? 0 : Integer.parseInt(s);
        }
        throw new ClassCastException(name + " is not a number: " + value.getClass().getName());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        }
        throw new ClassCastException(name + " is not a boolean: " + value.getClass().getName());
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return BigDecimal.valueOf(((Number) value).longValue());
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
        }
        throw new ClassCastException(name + " is not a number: " + value.getClass().getName());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    /** The primary key as text, so that a reference shown or compared as text gives its key. */
    @Override
    public String toString() {
        Object pk = getPkValue();
        return pk == null ? dataEntityType.getName() : pk.toString();
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value == null || value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        return new LocaleString(value.toString());
    }
}
