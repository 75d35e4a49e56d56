// Stand-in of the platform: only what the balance module calls.
package kd.bos.metadata.dao;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.balance.BalanceModelStore;

/**
 * Reads deployed (runtime) metadata.
 */
public class MetadataDao {

    /**
     * The runtime metadata of a balance model id from MetadataReader (its root is a BalanceEntity),
     * or null for an unknown id.
     */
    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        return BalanceModelStore.read(id);
    }
}
