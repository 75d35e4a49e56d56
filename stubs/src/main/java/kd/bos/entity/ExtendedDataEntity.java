// Stand-in of the platform: only what the balance module calls.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A data entity as an operation's plugins and validators see it.
 */
public class ExtendedDataEntity {

    private final DynamicObject dataEntity;

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
