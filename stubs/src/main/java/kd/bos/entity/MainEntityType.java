// Stand-in of the platform: only what the balance module calls.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IModifyTimeProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The type of a business entity (bill, base data, balance model...) as its metadata file
 * describes it.
 */
public class MainEntityType extends DynamicObjectType {

    private String appId;
    private String dbRouteKey;
    private JSONObject metadata;

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    void setAppId(String appId) {
        this.appId = appId;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    /** The metadata file the type was read from. */
    JSONObject getMetadata() {
        return metadata;
    }

    void setMetadata(JSONObject metadata) {
        this.metadata = metadata;
    }

    /** The fields of the header and of its entries by name (entries themselves excluded). */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        collectFields(this, fields);
        return fields;
    }

    private static void collectFields(DynamicObjectType type, Map<String, IDataEntityProperty> fields) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof ItemTyped) {
                collectFields(((ItemTyped) property).getItemType(), fields);
            } else if (property != type.getPrimaryKey()) {
                fields.putIfAbsent(property.getName(), property);
            }
        }
    }

    /** The field holding the time of the last save, or null when the entity has none. */
    public IModifyTimeProperty getModifyTimeProperty() {
        for (IDataEntityProperty property : getProperties()) {
            if (property instanceof IModifyTimeProperty) {
                return (IModifyTimeProperty) property;
            }
        }
        return null;
    }
}
