// Stand-in of the platform: only what the balance module calls.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IModifyTimeProperty;

/**
 * The field holding the time a data entity was last saved; saving sets it.
 */
public class ModifyTimeProp extends DateTimeProp implements IModifyTimeProperty {
}
