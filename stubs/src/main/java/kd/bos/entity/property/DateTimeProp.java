// Stand-in of the platform: only what the balance module calls.
package kd.bos.entity.property;

import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/**
 * A date and time field.
 */
public class DateTimeProp extends DynamicSimpleProperty {

    public DateTimeProp() {
        setPropertyType(Date.class);
    }
}
