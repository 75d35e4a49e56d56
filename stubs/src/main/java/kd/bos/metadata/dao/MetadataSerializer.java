// Stand-in of the platform: only what the balance module calls.
package kd.bos.metadata.dao;

/**
 * Serializer of the metadata of one model type.
 */
public class MetadataSerializer {

    private final String modelType;

    public MetadataSerializer(String modelType) {
        this.modelType = modelType;
    }

    public MetadataBinder getBinder() {
        return new MetadataBinder(modelType);
    }
}
