// Stand-in of the platform: only what the balance module calls.
package kd.bos.metadata.entity;

import kd.bos.metadata.AbstractMetadata;

/**
 * The metadata of an entity.
 */
public class EntityMetadata extends AbstractMetadata {

    private Entity rootEntity;

    @Override
    public String getModelType() {
        return "EntityModel";
    }

    public Entity getRootEntity() {
        return rootEntity;
    }

    public void setRootEntity(Entity rootEntity) {
        this.rootEntity = rootEntity;
    }
}
