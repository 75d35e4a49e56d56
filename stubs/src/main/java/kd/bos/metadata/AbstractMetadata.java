// Stand-in of the platform: only what the balance module calls.
package kd.bos.metadata;

/**
 * A piece of design metadata (an entity, an update rule, ...) of a given model type.
 */
public abstract class AbstractMetadata {

    public abstract String getModelType();
}
