// Stand-in of the platform: only what the balance module calls.
package kd.bos.metadata.dao;

/**
 * Maps the element names of a model type's serialized form to their classes. The stand-in's one
 * model type with translations (update rules) is bound by its bean properties, so the binder only
 * names the model type.
 */
public class MetadataBinder {

    private final String modelType;

    MetadataBinder(String modelType) {
        this.modelType = modelType;
    }

    public String getModelType() {
        return modelType;
    }
}
