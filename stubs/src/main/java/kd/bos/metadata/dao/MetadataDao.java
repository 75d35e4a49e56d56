// Stand-in of the platform: only what the balance module calls.
package kd.bos.metadata.dao;

import kd.bos.metadata.AbstractMetadata;

/**
 * Reads deployed (runtime) metadata.
 */
public class MetadataDao {

    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        throw new UnsupportedOperationException("stand-in: not yet");
    }
}
