// Stand-in of the platform: only what the balance module calls.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;

/**
 * The type of a {@link DynamicObject}: the entity it describes (or an entry of it, or the rows of a
 * query) and its properties.
 */
public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private String alias;
    private LocaleString displayName;
    private IDataEntityType parent;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, DynamicProperty> byName = new HashMap<>();
    private ISimpleProperty primaryKey;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The table of the type; null when it has none. */
    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** The header type of an entry type; null for a header. */
    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    @Override
    public ISimpleProperty getPrimaryKey() {
        return primaryKey;
    }

    /** Adds a property; a property replaces an earlier one of the same name. */
    public void registerProperty(DynamicProperty property) {
        property.setParent(this);
        DynamicProperty old = byName.put(key(property.getName()), property);
        if (old != null) {
            properties.remove(old);
        }
        properties.add(property);
    }

    /** Adds the primary key property. */
    public void registerPrimaryKey(DynamicSimpleProperty property) {
        registerProperty(property);
        this.primaryKey = property;
    }

    @Override
    public Object createInstance() {
        return new DynamicObject(this);
    }

    /** The property of this type with the name, or null. */
    public DynamicProperty getProperty(String name) {
        return name == null ? null : byName.get(key(name));
    }

    /** The property with the name on this type or on one of its entries, or null. */
    public IDataEntityProperty findProperty(String name) {
        DynamicProperty property = getProperty(name);
        if (property != null) {
            return property;
        }
        for (IDataEntityProperty p : properties) {
            if (p instanceof ItemTyped) {
                IDataEntityProperty found = ((ItemTyped) p).getItemType().getProperty(name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A property whose values are rows of another type (an entry). */
    public interface ItemTyped {
        DynamicObjectType getItemType();
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ENGLISH);
    }

    @Override
    public String toString() {
        return name;
    }
}
