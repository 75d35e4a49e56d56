// Stand-in of the platform: only what the balance module calls.
package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IModifyTimeProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The type of a business entity (bill, base data, balance model...) as its metadata describes it.
 */
public class MainEntityType extends DynamicObjectType {

    public String getAppId() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    public String getDBRouteKey() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }

    public IModifyTimeProperty getModifyTimeProperty() {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
